/*
 * Stand-in for a phone API: Nokia's DeviceControl, which no registry serves. There is no
 * vibration motor here, so startVibra only prints what was asked for and stopVibra does nothing.
 */
package com.nokia.mid.ui;

/**
 * Device controls used by the game: vibration only.
 */
public class DeviceControl {
   private DeviceControl() {}

   /**
    * Asks for vibration at freq percent for duration milliseconds.
    */
   public static void startVibra(int freq, long duration) {
      System.out.println("Vibra " + freq + "% for " + duration + " ms");
   }

   public static void stopVibra() {}
}
