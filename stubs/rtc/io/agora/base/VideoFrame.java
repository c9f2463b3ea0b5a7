// Stand-in for the Agora RTC engine (the real SDK is an AAR of Android-native libraries that cannot load on this JVM); only the members the library calls.
package io.agora.base;

public class VideoFrame {
}
