/* Stand-in for the game's native library (libcocos2dcpp.so): an empty library that loads. */
int cocos2dcpp_stand_in_loaded(void) { return 1; }
