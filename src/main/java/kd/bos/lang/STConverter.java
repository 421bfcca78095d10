/*
 * Converts between simplified and traditional Chinese using a dictionary of word pairs loaded
 * once, at class initialisation, from the file named by the bos.sc2tc.dict system property or else
 * the bundled sc2tc resource. Each pair is added to two shared instances, one per direction, and
 * each keeps a whole-entry map and a character trie. Conversion works per character, as whole
 * string with per-character fallback, or by greedy longest match over running text, which is the
 * default. appendDictionary adds pairs to both directions at run time.
 */
package kd.bos.lang;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.HashMap;
import java.util.Hashtable;

public class STConverter
{
  public static final String BOS_SC2TC_DICT = "bos.sc2tc.dict";

  public static void sc2tc(InputStream in, OutputStream out)
    throws IOException
  {
    // Uses the platform default charset and an auto-flushing writer; neither stream is closed
    // here.
    sc2tc(new InputStreamReader(in), new PrintWriter(out, true));
  }

  public static void sc2tc(Reader in, PrintWriter out) throws IOException
  {
    BufferedReader r = new BufferedReader(in);
    // Each line is converted on its own, so a dictionary word split across two lines is not
    // matched.
    while (true) {
      String line = r.readLine();
      if (line == null)
        return;
      out.println(sc2tc(line));
    }
  }

  public static String sc2tc(String text)
  {
    return sc2tc(text, TEXT);
  }

  public static String sc2tc(String text, int level) {
    return s2t.convert(text, level);
  }

  public static void tc2sc(InputStream in, OutputStream out)
    throws IOException
  {
    tc2sc(new InputStreamReader(in), new PrintWriter(out, true));
  }

  public static void tc2sc(Reader in, PrintWriter out) throws IOException
  {
    BufferedReader r = new BufferedReader(in);
    while (true) {
      String line = r.readLine();
      if (line == null)
        return;
      out.println(tc2sc(line));
    }
  }

  public static String tc2sc(String text)
  {
    return tc2sc(text, TEXT);
  }

  public static String tc2sc(String text, int level) {
    return t2s.convert(text, level);
  }

  public static void appendDictionary(String sc, String tc)
  {
    s2t.add(sc, tc);
    t2s.add(tc, sc);
  }

  public static final int CHAR = 0;

  public static final int WORD = 1;

  public static final int TEXT = 2;
  /**
   * These must stay declared before the static block below, since static initialisers run in text
   * order and the loader adds pairs to them.
   */
  private static final STConverter s2t = new STConverter();
  private static final STConverter t2s = new STConverter();

  // reads one entry terminated by newline or space; null at end of stream
  private static String readString(InputStream in)
    throws IOException
  {
    StringBuffer sb = new StringBuffer();
    while (true) {
      int c = readChar(in);
      if (c == -1) {
        if (sb.length() == 0)
          return null;
        break;
      }
      // Entries are split at newline or space and carriage returns are dropped, so "ab cd" reads
      // as "ab" then "cd".
      if ((c == 10) || (c == 32)) {
        break;
      }
      if (c != 13)
        sb.append((char)c);
    }
    return sb.toString();
  }

  // reads one little-endian two-byte character
  private static int readChar(InputStream in)
    throws IOException {
    int b1 = in.read();
    int b2 = in.read();
    if ((b1 == -1) || (b2 == -1))
      return -1;
    // Little-endian: bytes 0x2D then 0x4E give 0x4E2D.
    return b1 | b2 << 8;
  }

  private STConverter()
  {
  }

  Hashtable<String,String> basic = new Hashtable();
  HashMap<Integer,Object> tree = new HashMap();

  static {
    String dictpath = System.getProperty(BOS_SC2TC_DICT);
    InputStream in = null;
    // If the property names a file that cannot be opened, loading falls back to the bundled
    // resource.
    if (dictpath != null)
      try {
        in = new FileInputStream(dictpath);
      } catch (Exception ex) {
        in = null;
      }
    try
    {
      if (in == null)
        in = STConverter.class.getResourceAsStream("sc2tc");
      // skip the byte order mark
      readChar(in);
      while (true)
      {
        String s1 = readString(in);
        if (s1 == null) break;
        String s2 = readString(in);
        s2t.add(s1, s2);
        t2s.add(s2, s1);
      }

      in.close();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }

  private void add(String s1, String s2) {
    // Example: adding "ab" with "X" builds the trie {a:{b:{null:"X"}}}; a later pair with the same
    // key replaces the translation in both the map and the trie.
    HashMap cur = this.tree;
    this.basic.put(s1, s2);
    for (int i = 0; i < s1.length(); ++i) {
      Integer c = Integer.valueOf(s1.charAt(i));
      HashMap map = (HashMap)cur.get(c);
      if (map == null) {
        map = new HashMap();
        cur.put(c, map);
      }
      cur = map;
    }
    // the null key holds the translation of the word ending here
    cur.put(null, s2);
  }

  private String convert(String s, int level) {
    // Any level other than CHAR or WORD, including TEXT, uses longest-match conversion.
    switch (level) {
    case CHAR:
      return convertChar(s);
    case WORD:
      return convertWord(s);
    }
    return convertText(s);
  }

  private String convertChar(String s)
  {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < s.length(); ++i) {
      String c = s.substring(i, i + 1);
      String r = this.basic.get(c);
      if (r == null)
        sb.append(c);
      else
        sb.append(r);
    }
    return sb.toString();
  }

  private String convertWord(String s) {
    // The whole string must be an entry; otherwise each character is converted alone.
    String r = this.basic.get(s);
    if (r == null)
      return convertChar(s);
    return r;
  }

  private String convertText(String s) {
    StringBuffer sb = new StringBuffer();
    int index = 0;
    while (index < s.length())
      index = matchText(s, index, sb);
    return sb.toString();
  }

  // appends the longest dictionary match starting at start and returns the next index
  private int matchText(String s, int start, StringBuffer sb) {
    HashMap cur = this.tree;
    int lastMatch = start;
    String match = null;
    // Walks the trie while a child exists and remembers the deepest node with a translation, so
    // with entries "a" to "A" and "abc" to "Z", input "abd" appends "A" and resumes at index 1.
    for (int i = start; i < s.length(); ++i) {
      Integer c = Integer.valueOf(s.charAt(i));
      HashMap map = (HashMap)cur.get(c);
      if (map == null) break;
      cur = map;
      String r = (String)cur.get(null);
      if (r != null) {
        match = r;
        lastMatch = i;
      }
    }
    // With no match lastMatch still equals start, so one character is copied and the scan advances
    // by one, which guarantees convertText finishes.
    if (match == null)
      sb.append(s.substring(start, start + 1));
    else
      sb.append(match);
    return lastMatch + 1;
  }
}
