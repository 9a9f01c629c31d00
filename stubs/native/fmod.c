/* Stand-in for the FMOD audio engine's native library (libfmod.so): an empty library that loads. */
int fmod_stand_in_loaded(void) { return 1; }
