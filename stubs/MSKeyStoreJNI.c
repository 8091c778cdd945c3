/*
 * Stand-in for MSKeyStoreJNI.dll, the JNI library of the Windows keystore provider.
 * It is empty: the stand-in provider in stubs/se/assembla/jce/provider/ms is plain Java.
 */
