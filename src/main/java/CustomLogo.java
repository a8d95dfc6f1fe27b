/** Replacement logo sequence for a channel build. Null: the config's logos are used. */
public final class CustomLogo {
  static String[] logoFiles;
  static short[] logoTimes;
  static int[] logoBgColors;
}
