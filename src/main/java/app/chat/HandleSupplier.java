/*
 * Returns the "handle" field through ApiClient.optStringOrEmpty. It reads ProfilePage.user when
 * kind is 0 and ProfileView.profileData otherwise, so source must be of the matching class or the
 * cast fails.
 */
package app.chat;

import java.util.function.Supplier;

public final class HandleSupplier implements Supplier {
   public final int kind;
   public final AutoCloseable source;

   public HandleSupplier(AutoCloseable source, int kind) {
      this.kind = kind;
      this.source = source;
   }

   @Override
   public final Object get() {
      switch (this.kind) {
         case 0:
            return ApiClient.optStringOrEmpty("handle", ((ProfilePage)this.source).user);
         default:
            return ApiClient.optStringOrEmpty("handle", ((ProfileView)this.source).profileData);
      }
   }
}
