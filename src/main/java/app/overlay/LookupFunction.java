package app.overlay;

// Reads one value from the playlist by key, falling back to a default when the lookup fails.
public final class LookupFunction extends h.b_2 implements g.b_2 {
    public final ScenePlaylist repository;
	public final int mode;
    public LookupFunction(ScenePlaylist repository, int mode) { super(1); this.mode = mode;
       this.repository = repository; }
   @Override public final Object b(Object arg) {
      String key = (String)arg;
      ScenePlaylist repository = this.repository;
      Object val;
      switch(mode) {
case 0:
    	 h.a_2.g(key, "lang");
         try {
            val = repository.loadBundle(key).content;
         } catch (Throwable e) {
        	 val = new a.f_2(e);
         }

         // On failure mode 0 yields Boolean.FALSE rather than null, so callers must check the
         // type.
         return val instanceof a.f_2 ? Boolean.FALSE : val;
      
case 1:
    	 h.a_2.g(key, "sk");
         try {
            val = repository.loadSource(key).transitionMs;
         } catch (Throwable e) {
        	 val = new a.f_2(e);
         }

         // A failed source lookup falls back to 350.0F.
         return val instanceof a.f_2 ? 350.0F : val;
      
default:
	      h.a_2.g(key, "sk");
	      try {
	         val = repository.loadSource(key).settings.get("transition_default");
	      } catch (Throwable e) {
	         val = new a.f_2(e);
	      }

	      JsonValue transition = (JsonValue)(val instanceof a.f_2 ? null : val);
	      // Failure, a missing key and JSON null all give null.
	      return transition != null && transition.isNotNull() ? transition : null;
      } 
   }
}
