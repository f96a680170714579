/*
 * Holds one clip category: its identity, parent link, two clip lists and paging state (offset,
 * pageSize, totalCount, pageCount). isEmpty is true only when both lists are empty.
 */
package unnamed;

public final class Category implements ListItem {
   public int id;
   public String name;
   public ObjectList clipList = new ObjectList();
   public ObjectList pendingClips = new ObjectList();
   public int offset = 0;
   public int pageSize = 10;
   public int totalCount = 0;
   public int pageCount = 0;
   public Category parent;
   public int priority;
   public int kind;
   public boolean isRefreshing;
   public int errorCount = 0;

   public Category(int id, String name, Category parent, int kind) {
      this.id = id;
      this.name = name;
      this.parent = parent;
      this.kind = kind;
   }

   public final boolean isEmpty() {
      return this.clipList.isEmpty() && this.pendingClips.isEmpty();
   }

   public final String getName() {
      return this.name;
   }

   /**
    * Restores the paging defaults (offset 0, page size 10) and zeroes the counts and errorCount.
    * Identity, parent and both clip lists are left untouched.
    */
   public final void reset() {
      this.offset = 0;
      this.pageSize = 10;
      this.totalCount = 0;
      this.pageCount = 0;
      this.errorCount = 0;
   }
}
