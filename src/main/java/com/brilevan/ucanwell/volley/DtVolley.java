/*
 * Lazily created, process-wide holder for one Volley request queue built from the application
 * instance, so every caller of getInstance shares the same queue, network threads and cache.
 */
package com.brilevan.ucanwell.volley;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.brilevan.ucanwell.MyApp;

public class DtVolley {

   private static volatile DtVolley mInstance = null;
   private RequestQueue mRequestQueue = null;

   private DtVolley() {
      mRequestQueue = Volley.newRequestQueue(MyApp.getInstance());
      mRequestQueue.start();
   }

   public static DtVolley getInstance() {
      // Double-checked locking: the volatile field makes the fully constructed instance visible to
      // threads that skip the synchronized block.
      if(mInstance == null) {
         synchronized (DtVolley.class) {
            if(mInstance == null) {
               mInstance = new DtVolley();
            }
         }
      }
      
      return mInstance;
   }

   public RequestQueue getRequestQueue() {
      return mRequestQueue;
   }
}
