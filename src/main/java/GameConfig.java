/**
 * 游戏配置
 */
public final class GameConfig {
  /** 地图缓冲区尺寸 */
  public static byte cutMapImg;

  /** AV图缓冲区尺寸 */
  public static byte cutAvImg;

  /** 默认图缓冲区尺寸 */
  public static byte cutImg;

  /** 是否支持播放声音 */
  public static boolean allowMusic;

  /** 是否播放声音 */
  public static boolean playMusic;

  /** 默认音量 */
  public static byte defaultVolume = 80;

  /** 是否不使用音乐关闭 */
  public static boolean notUseMusicClose;

  /** 是否支持触摸屏 */
  public static boolean touchScreen;

  /** 是否允许调试 */
  public static boolean allowDebug;

  /** 是否调试 */
  public static boolean debug;

  /** 手机类型 */
  public static String model;

  /** 屏幕尺寸 */
  public static short[] screenSize;

  /** 需要的记录个数 */
  public static byte rmsCount;

  /** 是否需要开始画面 */
  public static boolean useStart;

  /** 战斗时敌人是否闪烁 */
  public static boolean useEnemyFlash;

  /** 进战斗之前是否释放资源 */
  public static boolean unloadBeforeBattle;

  /** 是否增加休眠 */
  public static boolean moreSleep;

  /** logo 图片文件名 */
  public static String[] logoFiles;

  /** logo显示时间 */
  public static short[] logoTimes;

  /** logo背景色 */
  public static int[] logoBgColors;

  /**
   * loadConfig never reads this, so it stays false unless it is assigned directly.
   */
  public static boolean skipIntro = false;

  /** 默认缓冲区 */
  public static byte defaultCacheSize = 8;

  /** 破解所需资源名称列表 */
  public static String[] crackList;

  /** 应用程序内是否缓存文字资源 */
  public static boolean cacheTxt;

  /** 文字缓存组数 */
  public static byte cacheTxtGroup;

  /** 应用程序内是否缓存地图 */
  public static boolean cacheMap;

  /** 地图缓存组数 */
  public static byte cacheMapGroup;

  /** 应用程序内是否缓存人物AV图 */
  public static boolean cacheAv;

  /** 人物AV缓存组数 */
  public static byte cacheAvGroup;

  /** 应用程序内是否缓存背景声音 */
  public static boolean cacheMusic;

  /** 背景音乐缓存组数 */
  public static byte cacheMusicGroup;

  /** 是否需要显示版权 */
  public static boolean needCopyRight;

  /** 是否使用图片颜色表 */
  public static boolean useImgColorTable;

  /** 不需缓存，启用以上四种缓存中任一种时为false */
  public static boolean notCaching = true;


  /** 是否支持跳桢 */
  public static boolean allowUseFrameSkip = false;

  /** 是否使用镜子镜像 */
  public static boolean useGlassMirror = true;

  /** 是否使用水镜像 */
  public static boolean useWaterMirror = true;

  /** 是否使用alpha镜像 */
  public static boolean useAlphaMirror = true;

  /** 是否使用Carmark缓存 */
  public static boolean useCarmarkCache = true;

  /** 地图外用背景色填充 */
  public static boolean fillMapBackColor;

  /** 是否使用透明填充 */
  public static boolean alphaFill = true;

  /**
   * 载入游戏配置
   *
   * @param path 资源路径
   */
  public static void loadConfig(final String path) {
    // The text is loaded once, and each field below is looked up by key in it. A second call
    // overwrites every field that is assigned unconditionally. notCaching is only ever cleared,
    // never set back to true. The four optional keys below keep their previous values when they
    // are absent.
    String res = TextUtil.loadText(path, false);

    // 地图缓冲区尺寸
    GameConfig.cutMapImg = TextUtil.getByte(res, "cutMapImg");
    // AV图缓冲区尺寸
    GameConfig.cutAvImg = TextUtil.getByte(res, "cutAvImg");
    // 默认图缓冲区尺寸
    GameConfig.cutImg = TextUtil.getByte(res, "cutImg");
    // 是否允许播放声音
    GameConfig.allowMusic = TextUtil.getBoolean(res, "allowMusic");

    // The value read here is replaced at the allowMusic check further down, so after loadConfig
    // playMusic always equals allowMusic.
    GameConfig.playMusic = TextUtil.getBoolean(res, "playMusic");
    // 是否不使用音乐关闭
    GameConfig.notUseMusicClose = TextUtil.getBoolean(res, "notUseMusicClose");
    // 是否支持触摸屏
    GameConfig.touchScreen = TextUtil.getBoolean(res, "touchScreen");

    // 是否允许调试
    GameConfig.allowDebug = TextUtil.getBoolean(res, "alowDebug");
    // 是否调试
    GameConfig.debug = TextUtil.getBoolean(res, "debug");
    // 手机类型
    GameConfig.model = TextUtil.getString(res, "model");

    // 是否支持跳桢
    GameConfig.allowUseFrameSkip = TextUtil.getBoolean(res, "allowUseFrameSkip");
    // 是否使用镜子镜像
    GameConfig.useGlassMirror = TextUtil.getBoolean(res, "useGlassMirror");
    // 是否使用水镜像
    GameConfig.useWaterMirror = TextUtil.getBoolean(res, "useWaterMirror");
    // 是否使用alpha镜像
    GameConfig.useAlphaMirror = TextUtil.getBoolean(res, "useAlphaMirror");

    TextUtil.getBoolean(res, "useMoonicNetPay");

    String s;
    // 是否使用Carmark缓存
    if ((s = TextUtil.getString(res, "useCarmarkCache")) != null && !s.equals("")) {
      GameConfig.useCarmarkCache = TextUtil.parseBoolean(s);
    }
    // 地图外用背景色填充
    if ((s = TextUtil.getString(res, "fillMapBackColor")) != null && !s.equals("")) {
      GameConfig.fillMapBackColor = TextUtil.parseBoolean(s);
    }

    // 是否边缘描边
    if ((s = TextUtil.getString(res, "outline")) != null && !s.equals("")) {
      TextUtil.parseBoolean(s);
    }
    // 是否使用透明填充
    if ((s = TextUtil.getString(res, "alphaFill")) != null && !s.equals("")) {
      GameConfig.alphaFill = TextUtil.parseBoolean(s);
    }

    if ((s = TextUtil.getString(res, "useSms")) != null && !s.equals("")) {
      TextUtil.parseBoolean(s);
    }

    // After loadConfig, model is never null: a missing entry becomes a single space.
    if (GameConfig.model == null)
      GameConfig.model = " ";

    s = TextUtil.getString(res, "modelNo");

    // 屏幕尺寸
    GameConfig.screenSize = TextUtil.parseShortArray(res, "screenSize");

    // 需要的记录个数
    GameConfig.rmsCount = TextUtil.getByte(res, "rmsCount");
    String[] names = TextUtil.getStrings(res, "rmsName");

    // A count of 0, whether missing or written as 0, becomes 3.
    if (GameConfig.rmsCount == 0)
      GameConfig.rmsCount = 3;

    // 破解所需资源名称列表
    GameConfig.crackList = TextUtil.getStrings(res, "crack");
    // Sound playback is switched on exactly when it is supported, whatever the playMusic key said.
    if (GameConfig.allowMusic) {
      GameConfig.playMusic = true;
    } else
      GameConfig.playMusic = false;
    // 缓存文字
    GameConfig.cacheTxt = TextUtil.getBoolean(res, "cacheTxt");
    // 文字缓存组数
    GameConfig.cacheTxtGroup = TextUtil.getByte(res, "cacheTxtGroup");

    // 缓存地图
    GameConfig.cacheMap = TextUtil.getBoolean(res, "cacheMap");
    // 地图缓存组数
    GameConfig.cacheMapGroup = TextUtil.getByte(res, "cacheMapGroup");

    // 缓存人物AV图
    GameConfig.cacheAv = TextUtil.getBoolean(res, "cacheAv");
    // 人物AV缓存组数
    GameConfig.cacheAvGroup = TextUtil.getByte(res, "cacheAvGroup");

    // 缓存背景声音
    GameConfig.cacheMusic = TextUtil.getBoolean(res, "cacheMusic");
    // 背景音乐缓存组数
    GameConfig.cacheMusicGroup = TextUtil.getByte(res, "cacheMusicGroup");

    // 是否需要显示版权
    GameConfig.needCopyRight = TextUtil.getBoolean(res, "needCopyRight");

    // 是否使用图片颜色表
    GameConfig.useImgColorTable = TextUtil.getBoolean(res, "useImgColorTable");

    // 启用以上四种缓存中任一种时，不需缓存标志位为假
    if ((GameConfig.cacheTxt) || (GameConfig.cacheMap) || (GameConfig.cacheAv) || (GameConfig.cacheMusic))
      GameConfig.notCaching = false;

    // 是否需要开始画面
    GameConfig.useStart = TextUtil.getBoolean(res, "useStart");
    // 战斗时敌人是否闪烁
    GameConfig.useEnemyFlash = TextUtil.getBoolean(res, "useEnemyFlash");
    // 进战斗之前是否释放资源
    GameConfig.unloadBeforeBattle = TextUtil.getBoolean(res, "unloadBeforeBattle");
    // 是否增加休眠
    GameConfig.moreSleep = TextUtil.getBoolean(res, "moreSleep");
    TextUtil.getByte(res, "pansShowType");
    // logo文件列表
    GameConfig.logoFiles = TextUtil.getStrings(res, "logo");
    // logo显示时间
    GameConfig.logoTimes = TextUtil.parseShortArray(res, "logoTime");
    // logo背景色
    GameConfig.logoBgColors = TextUtil.getInts(res, "logoBgColor");
  }
}
