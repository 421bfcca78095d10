/*
 * Converts Chinese text to pinyin with the HanLP pinyin dictionary, either as toneless syllables
 * joined by a separator or as one first letter per character. Both conversions walk the
 * dictionary's result list alongside the input text by position, so a caller-supplied map keyed by
 * input character can override any position. The dictionary paths are set in a static block, which
 * runs before any conversion method can be called.
 */
package kd.bos.lang;

import com.hankcs.hanlp.HanLP;
import com.hankcs.hanlp.dictionary.py.Pinyin;
import com.hankcs.hanlp.dictionary.py.PinyinDictionary;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.util.StringUtils;

public final class HZPinyin
{
  static
  {
    HanLP.Config.SYTDictionaryPath = "data/dictionary/pinyin/SYTDictionary.txt";
    HanLP.Config.PinyinDictionaryPath = "data/dictionary/pinyin/pinyin.txt";
  }

  /**
   * Does nothing; per-call overrides go through the pinyinMap parameters instead.
   */
  @Deprecated
  public static void putUncommonWord(char cnWord, String spell)
  {
  }

  public static String getFullSpell(String cn) throws UnsupportedEncodingException
  {
    return convertToPinyinString(cn, " ", false, null);
  }

  public static String getFullSpell(String cn, String separator) throws UnsupportedEncodingException
  {
    return convertToPinyinString(cn, separator, false, null);
  }

  public static String getFullSpell(String cn, Map<Character, String> pinyinMap) throws UnsupportedEncodingException
  {
    return convertToPinyinString(cn, " ", false, pinyinMap);
  }

  public static String getFullSpell(String cn, Map<Character, String> pinyinMap, String separator) throws UnsupportedEncodingException
  {
    return convertToPinyinString(cn, separator, false, pinyinMap);
  }

  public static String getFirstSpell(String cn) throws UnsupportedEncodingException {
    return getFirstSpell(cn, null);
  }

  public static String getFirstSpell(String cn, Map<Character, String> pinyinMap) throws UnsupportedEncodingException {
    return convertToPinyinFirstCharString(cn, true, pinyinMap);
  }

  /**
   * Entry i of the list is paired with character i of the text, so the list must not be longer
   * than the text.
   */
  private static String convertToPinyinFirstCharString(String text, boolean remainNone, Map<Character, String> pinyinMap)
  {
    List<Pinyin> pinyinList = PinyinDictionary.convertToPinyin(text, remainNone);
    int length = pinyinList.size();
    StringBuilder sb = new StringBuilder(length);
    int i = 1;
    for (Pinyin pinyin : pinyinList) {
      char ch = pinyin.getFirstChar();
      String preDefined = (pinyinMap == null) ? null : pinyinMap.get(text.charAt(i - 1));
      // An empty override is ignored here and only its first character is used; e.g. mapping '乐'
      // to "yue" gives 'y'.
      if ((preDefined != null) && (preDefined.length() > 0)) {
        ch = preDefined.charAt(0);
      }
      // A space as first character marks an entry with no letter.
      if (ch == ' ')
      {
        // no pinyin: keep the original character
        sb.append(text.charAt(i - 1));
      } else
      {
        sb.append(ch);
      }
      i++;
    }

    return sb.toString();
  }

  private static String convertToPinyinString(String text, String separator, boolean remainNone, Map<Character, String> pinyinMap)
  {
    // The remainNone argument is not passed to the dictionary; it only controls how Pinyin.none5
    // entries are handled below, and every caller in this class passes false.
    List<Pinyin> pinyinList = PinyinDictionary.convertToPinyin(text, true);
    int length = pinyinList.size();
    StringBuilder sb = new StringBuilder(length * (5 + separator.length()));
    int i = 1;
    for (Pinyin pinyin : pinyinList) {
      if (pinyinMap != null) {
        char ch = text.charAt(i - 1);
        String preDefined = pinyinMap.get(ch);
        // Any non-null override, even an empty one, replaces the dictionary syllable and still
        // gets a separator unless it is the last entry.
        if (preDefined != null)
        {
          sb.append(preDefined);
          if (i < length) {
            sb.append(separator);
          }
          i++;
          continue;
        }
      }
      if ((pinyin == Pinyin.none5) && (!remainNone))
      {
        // A character without pinyin is joined directly to what precedes it: with separator " ",
        // "ni" followed by an unconverted '1' gives "ni1", and a run such as "12" stays together
        // because each separator before it is removed.
        if (i == 1)
        {
          sb.append(text.charAt(i - 1));
        }
        else if (StringUtils.isEmpty(separator)) {
          sb.append(text.charAt(i - 1));
        } else {
          // replace the preceding separator with the original character
          sb.setLength(sb.length() - separator.length());
          sb.append(text.charAt(i - 1));
        }

      }
      else
      {
        sb.append(pinyin.getPinyinWithoutTone());
      }
      // Separators go after every entry except the last, so no trailing separator is left.
      if (i < length) {
        sb.append(separator);
      }
      i++;
    }
    return sb.toString();
  }

  public static void main(String[] args) throws UnsupportedEncodingException
  {
    String s = "是谁送你来到我身边，是那圆圆的明月明月..abc123!@#$%^，哦哦。";
    System.out.println(s + "=" + getFullSpell(s));
    System.out.println(s + "=" + getFirstSpell(s));
    System.out.println(getFirstSpell("滂沱大雨"));

    System.out.println(getFullSpell("调整"));
    System.out.println(getFirstSpell("调整"));
    System.out.println(getFullSpell("张小乐"));
    Map<Character, String> pinyinMap = new HashMap<>();
    pinyinMap.put('乐', "yue");
    System.out.println(getFullSpell("张小乐", pinyinMap));
    System.out.println(getFullSpell("张小乐", pinyinMap, ""));
  }
}
