/*
 * One-argument Kotlin lambda whose mode picks which ScenePlaylist value to read for the key: mode
 * 0 a bundle's rightToLeft flag, mode 1 a scene's transitionMs, other modes the scene's
 * "transition_default" setting. Every Throwable from the lookup is wrapped in a Result.Failure and
 * then replaced by the fallback of false, 350 or null, so a failed lookup never escapes invoke.
 */
package app.overlay;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;

// Reads one value from the playlist by key, falling back to a default when the lookup fails.
public final class LookupFunction extends kotlin.jvm.internal.Lambda implements Function1 {
    public final ScenePlaylist repository;
	public final int mode;
    /**
     * super(1) declares the lambda's arity of one parameter.
     */
    public LookupFunction(ScenePlaylist repository, int mode) { super(1); this.mode = mode;
       this.repository = repository; }
   @Override public final Object invoke(Object arg) {
      String key = (String)arg;
      ScenePlaylist repository = this.repository;
      Object val;
      switch(mode) {
case 0:
    	 Intrinsics.checkNotNullParameter(key, "lang");
         try {
            val = repository.loadBundle(key).rightToLeft;
         } catch (Throwable e) {
        	 val = new kotlin.Result.Failure(e);
         }

         return val instanceof kotlin.Result.Failure ? Boolean.FALSE : val;
      
case 1:
    	 Intrinsics.checkNotNullParameter(key, "sk");
         try {
            val = repository.selectSceneBy(key).transitionMs;
         } catch (Throwable e) {
        	 val = new kotlin.Result.Failure(e);
         }

         return val instanceof kotlin.Result.Failure ? 350.0F : val;
      
default:
	      Intrinsics.checkNotNullParameter(key, "sk");
	      try {
	         val = repository.selectSceneBy(key).settings.get("transition_default");
	      } catch (Throwable e) {
	         val = new kotlin.Result.Failure(e);
	      }

	      JsonValue transition = (JsonValue)(val instanceof kotlin.Result.Failure ? null : val);
	      // A setting that is present but JSON null counts as missing, so callers get null in both
	      // cases.
	      return transition != null && transition.isNotNull() ? transition : null;
      } 
   }
}
