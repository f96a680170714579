/*
 * Carries a UI notification as an integer code with an optional payload, a secondary subCode that
 * defaults to 0, and a consumed flag that markConsumed sets. The public static instances are
 * single shared objects with mutable public fields, so a change to payload or consumed on one is
 * seen everywhere that constant is used.
 */
package unnamed;

public final class UiEvent
{
  public int code;
  public Object payload;
  public int subCode;
  public boolean consumed;

  public static final UiEvent NULL_EVENT
      = new UiEvent(0, null);

  public static final UiEvent CANCEL_EVENT
      = new UiEvent(1, null);

  public static final UiEvent INBOX_CHANGED
      = new UiEvent(33, null);

  public static final UiEvent DISCONNECTED
      = new UiEvent(22, null);

  // Events constructed but not kept.
  static
  {
    new UiEvent(4, null);
    new UiEvent(5, null);
  }

  public static final UiEvent CLIPS_LIST
      = new UiEvent(6, null);

  static
  {
    new UiEvent(7, null);
    new UiEvent(99, null);
    new UiEvent(15, null);
    new UiEvent(20, null);
  }

  public static final UiEvent CLIP_DETAILS
      = new UiEvent(8, null);

  public static final UiEvent SERVER_STATUS
      = new UiEvent(23, null);

  public static final UiEvent LOGOUT_REQUEST
      = new UiEvent(59, null);

  public static final UiEvent REFRESH
      = new UiEvent(32, null);

  public static final UiEvent PRESENCE_UPDATE
      = new UiEvent(30, null);

  public static final UiEvent INBOX_ITEM_DETAILS
      = new UiEvent(34,
          null);

  public static final UiEvent INBOX_ITEM_REMOVED
      = new UiEvent(39,
          null);

  public static final UiEvent CONNECTION_LOST
      = new UiEvent(43, null);

  public static final UiEvent PROGRESS
      = new UiEvent(55, null);

  public static final UiEvent LOGIN_REQUIRED
      = new UiEvent(11, null);

  static
  {
    new UiEvent(18, null);
    new UiEvent(8, null);
    new UiEvent(14, null);
    new UiEvent(16, null);
    new UiEvent(13, null);
  }

  /**
   * Shares code 50 with ALERT and differs only by subCode 1 against ALERT's default 0, so a
   * handler must check subCode to tell them apart.
   */
  public static final UiEvent PROMPT
      = new UiEvent(50, null, 1);

  public static final UiEvent CHANGE_PASSWORD
      = new UiEvent(20, null);

  static
  {
    new UiEvent(56, null);
  }

  public static final UiEvent BUDDY_REMOVED
      = new UiEvent(44, null);

  public static final UiEvent BUDDY_ADDED
      = new UiEvent(47, null);

  public static final UiEvent ALERT
      = new UiEvent(50, null);

  public static final UiEvent CLOSE_DIALOG
      = new UiEvent(51, null);

  public static final UiEvent SHUTDOWN
      = new UiEvent(72, null);

  /**
   * Leaves code and subCode at 0 and payload null, the same values as NULL_EVENT, but as a
   * separate object.
   */
  public UiEvent()
  {
  }

  public UiEvent(int code, Object payload)
  {
    this.code = code;
    this.payload = payload;
  }

  public UiEvent(int code, Object payload, int subCode)
  {
    this(code, payload);
    this.subCode = subCode;
  }

  /**
   * Nothing in this class clears the flag, so on a shared constant it stays set for every later
   * user.
   */
  public final void markConsumed()
  {
    consumed = true;
  }

}
