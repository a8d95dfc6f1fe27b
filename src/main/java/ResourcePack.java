/*
 * Reads named resources that are packed across numbered pack files, using an index loaded by
 * loadIndex. The index gives each entry its size, the number of the pack it starts in, and its
 * offset inside that pack. readFile finds an entry by name and joins bytes from consecutive packs,
 * path + "/" + prefix + number, until the size is covered. Whole pack files can be kept in a
 * static Hashtable, and clearCache empties it. All state is static, so readFile and hasEntry
 * return null or false until an index has loaded.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

// 资源包读取工具
public final class ResourcePack {

  /** 分包文件名前缀 */
  private static String filePrefix;
  /** 分包目录基本路径 */
  private static String basePath;
  /** 资源个数 */
  private static int entryCount;
  /** 资源名字集 */
  private static String[] entryNames;
  /** 资源长度集 */
  private static int[] entrySizes;
  /** 资源的起始资源包 */
  private static short[] entryStarts;
  /** 资源在资源包中的偏移量 */
  private static int[] entryOffsets;
  /** 缓存 */
  private static Hashtable cache;
  /** 是否启用缓存 */
  private static boolean cacheEnabled;

  private static Object anchor = new ResourcePack(); // a class of the jar: java.lang classes do not see its resources

  // 启用资源缓存（参数未使用），启用后所有打开的资源都会缓存下来，可调用clearCache()清除。
  public static void setCacheEnabled(boolean flag) {
    cacheEnabled = true;
    if (cacheEnabled == false) {
      cache = null;
    }
  }

  /**
   * Drops the whole table; the next cached read creates a new one.
   */
  public static void clearCache() {
    if (cache != null) {
      cache.clear();
      cache = null;
    }
  }
  
  /**
   * 从指定的索引文件名加载索引。
   * 参数 idxName 指定索引文件名，是"/"开头的绝对路径
   * 如果加载失败，返回false，可能是该索引文件不存在。
   */
  public static boolean loadIndex(String idxName) {    
    // The resource is looked up through this class, as the comment on anchor explains, and a
    // missing file returns false.
    InputStream is = anchor.getClass().getResourceAsStream(idxName); 
    if (is == null) return false;
    DataInputStream dis = new DataInputStream(is);
    byte[] bts = new byte[3];    
    try {      
      // Index layout: a 3-byte "jzy" tag, a version byte that must be 1, a UTF pack-name prefix,
      // an int count, then for each entry a UTF name, int size, one pack-number byte and an int
      // offset.
      dis.read(bts); // 读取文件标识格式
      // 校验文件标识以及索引文件格式的版本号
      if ("jzy".equals(new String(bts)) && 1 == dis.readByte()) {
        // 以UTF-8的方式读取文件名
        filePrefix = dis.readUTF(); // 读取分包名字前缀

        // 读取资源名字集以及资源的大小、所偏移的资源包集
        entryCount = dis.readInt();
        entryNames = new String[entryCount];
        entrySizes = new int[entryCount];
        entryStarts = new short[entryCount];
        entryOffsets = new int[entryCount];
        for(int i = 0; i < entryCount; i++) {
            entryNames[i] = dis.readUTF();
            entrySizes[i] = dis.readInt();
            // Masking reads the byte as unsigned, so start packs range from 0 to 255.
            entryStarts[i] = (short) (dis.readByte() & 0xFF);
            entryOffsets[i] = dis.readInt();
        }
        // 设置基本路径
        int index = idxName.lastIndexOf('/');
        // Packs sit in the index file's folder; for example, "/res/idx.bin" gives "/res".
        basePath = idxName.substring(0, index);
      } else {
        dis.close();
        return false;
      }

      dis.close();
    }
    catch (IOException ex) {ex.printStackTrace();}
    return true;
  }

  /** 从索引表中读取指定文件的内容 */
  public static synchronized byte[] readFile(String fileName) {
    // 路径可能会包含前面的斜杠 "/"，如果有则去掉
    if (fileName.startsWith("/")) fileName = fileName.substring(1);

    if (entryNames == null) return null; // 索引表不存在
    // Linear scan; the first entry with a matching name is used.
    for(int i = 0, len = entryNames.length; i < len; i++){
      if (fileName.equals(entryNames[i])) { // 找到该文件
        short fileId = entryStarts[i];
        int totalLen = entrySizes[i];
        int offset = 0;
        ByteArrayOutputStream baos = new ByteArrayOutputStream(); // 文件过大时，可能会出问题
        // Each pass reads pack fileId+offset; here offset counts packs, not bytes.
        for(; totalLen > 0; offset++) {
          String realName = basePath + "/" + filePrefix + (fileId + offset);
          byte[] bb = null;

          // The cache holds whole pack files keyed by their full path, so entries that share a
          // pack read it only once.
          if (cacheEnabled && cache != null) bb = (byte[]) cache.get(realName);
          if (bb == null) {
            // If any pack in the chain cannot be read, the whole entry returns null.
            if ((bb = TextUtil.readResource(realName, false)) == null) {
              System.out.println("读取包文件" + realName + "失败");
              return null;
            }
            if (cacheEnabled) {
              if (cache == null) cache = new Hashtable(); // 创建缓存
              cache.put(realName, bb); // 缓存起来
            }
          }

          if (offset == 0) { // 第一个包
            // Example: an entry of 5000 bytes at offset 3000 in a 4096-byte pack takes 1096 bytes
            // here, and the next pack supplies the remaining 3904 from its start.
            int chunkLen = (totalLen <= bb.length - entryOffsets[i]) ? totalLen : (bb.length - entryOffsets[i]);
            baos.write(bb, entryOffsets[i], chunkLen);
            totalLen -= chunkLen;
          }
          else {
            int chunkLen = (totalLen <= bb.length) ? totalLen : bb.length;
            baos.write(bb, 0, chunkLen);
            totalLen -= chunkLen;
          }
        }
        return baos.toByteArray();
      }
    }
    // A name not found in the index gives null.
    return null;
  }
  
  /** 检查是否存在指定名称的资源（不会读资源，所以速度快）。
   * 如果存在，返回true，否则返回false */
  public static boolean hasEntry(String name) {
    // Answers from the loaded name table only, with the same leading-slash handling as readFile.
    if (name == null) return false;
    if (name.startsWith("/")) {
      name = name.substring(1); // 除去前缀 '/'
    }
    if (entryNames == null) return false;     
    for (int i = 0, len = entryNames.length; i < len; i++) {
      if (name.equals(entryNames[i])) return true;
    }
    return false;
  }
}
