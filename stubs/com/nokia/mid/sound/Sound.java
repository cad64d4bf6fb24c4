/*
 * Stand-in for a phone API: Nokia's Sound, which no registry serves. It keeps the tone data
 * unchanged and tracks whether it is playing; there is no tone player here, so nothing is heard.
 */
package com.nokia.mid.sound;

/**
 * One sound built from device tone data.
 */
public class Sound {
   public static final int SOUND_PLAYING = 0;
   public static final int SOUND_STOPPED = 1;

   private final byte[] data;
   private final int type;
   private int state = SOUND_STOPPED;

   public Sound(byte[] data, int type) {
      this.data = data;
      this.type = type;
   }

   /**
    * SOUND_PLAYING (0) between play and stop, SOUND_STOPPED otherwise.
    */
   public int getState() {
      return state;
   }

   public void play(int loop) {
      state = SOUND_PLAYING;
   }

   public void stop() {
      state = SOUND_STOPPED;
   }
}
