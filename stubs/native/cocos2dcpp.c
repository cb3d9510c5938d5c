/* Stand-in for the game's Cocos2d-x native library (libcocos2dcpp.so): empty, so that
 * System.loadLibrary("cocos2dcpp") succeeds on the host. The engine is not rebuilt. */
void cocos2dcpp_stub(void) {}
