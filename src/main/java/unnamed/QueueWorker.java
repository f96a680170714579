/*
 * A background thread takes SecureDataStream tasks from a first-in, first-out ClipList and passes
 * each to the subclass's process, one at a time and outside the queue lock. The constructor starts
 * the thread itself. enqueue appends a task and wakes the thread only while running is set.
 * onMessage forwards text to the Storage passed in at construction.
 */
package unnamed;

public abstract class QueueWorker extends Thread implements ItemCallback {
   public Storage app;
   private boolean running;
   private ClipList queue;
   public boolean connected;

   public QueueWorker(Storage app) {
      this.queue = null;
      this.app = app;
      this.running = true;
      this.queue = new ClipList();
      this.start();
   }

   public final void onMessage(String message) {
      this.app.receive(message);
   }

   public final void clearQueue() {
      this.queue.clear();
   }

   public void run() {
      while(this.running) {
         SecureDataStream nextTask = null;
         synchronized(this.queue) {
            if(this.queue.isEmpty()) {
               try {
                  if(this.running) {
                     // The wait releases the queue lock, so enqueue can add a task and notify.
                     this.queue.wait();
                  }
               } catch (InterruptedException e) {
                  if(!this.running) {
                     return;
                  }
               }
            }

            // The queue is checked again after waking, because wait can return with nothing
            // queued; the loop then waits again.
            if(this.queue.isEmpty()) {
               continue;
            }

            nextTask = (SecureDataStream)this.queue.get(0);
            this.queue.removeAt(0);
         }

         this.process(nextTask);
      }

   }

   public abstract void process(SecureDataStream task);

   public abstract void onShutdown();

   public final synchronized void enqueue(SecureDataStream task) {
      synchronized(this.queue) {
         if(this.running) {
            this.queue.add(task);
            this.queue.notifyAll();
         }

      }
   }
}
