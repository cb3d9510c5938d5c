/* Stand-in for the game's Cocos2d-x native library (libcocos2dcpp.so): empty, so that
 * System.loadLibrary("cocos2dcpp") succeeds on the host. The engine itself is not part of this build. */
void cocos2dcpp_stub(void) {}
