// Tells the app that this content works, so a trial update is kept.
if (window.GleamNative) GleamNative.ready();
