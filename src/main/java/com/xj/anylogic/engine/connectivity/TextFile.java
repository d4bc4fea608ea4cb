/*
 * Reads or writes a text file, or reads a URL, as a sequence of typed values for a model owner.
 * setFile fixes the source and mode: it checks the mode, looks up a missing file for reading
 * through the owner's package path, and closes open streams when the source or mode changes.
 * Streams open lazily through ensureReady on the first print or read call. Reading keeps the
 * unconsumed text of the current line in currentRemainder, and extractToken cuts tokens from it at
 * the configured separator characters. Writes go to a PrintWriter with automatic flushing off, so
 * buffered output reaches the file when the buffer fills or on close.
 */
package com.xj.anylogic.engine.connectivity;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.Child;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Locale;

public class TextFile
  implements Serializable, Child
{
  private static final long serialVersionUID = -4995744404554921461L;

  /**
   * Mode codes checked by setFile, which rejects any other value; when no source is given, the
   * constructor stores the mode without checking it.
   */
  public static final int READ = 1;
  public static final int WRITE = 2;
  public static final int WRITE_APPEND = 3;

  /**
   * Transient, so after deserialization the owner is put back through restoreOwner.
   */
  private transient Presentable owner;

  private int mode;
  private File file;
  private URL url;

  /**
   * Stream state is transient, so a deserialized instance has no open stream and reopens its
   * source on the next read or write call.
   */
  private transient LineNumberReader reader = null;
  /**
   * Text of the current line not yet consumed, possibly several lines joined by '\n'; null means
   * the next read must fetch a new line, while an empty string still counts as buffered text.
   */
  private transient String currentRemainder = null;
  private transient PrintWriter writer = null;

  private final char[] separatorsForReading;
  /**
   * Derived in the constructor: true when '\n' is not among the separators, in which case lines
   * are joined until one holds a separator.
   */
  private final boolean ignoreNLSeparator;
  /**
   * True when ' ' is not a separator; the numeric and boolean readers then strip spaces around
   * each token.
   */
  private final boolean ignoreSpaceSeparator;

  private final String charsetName;

  private final String packagePrefix;

  /**
   * Cached toString result, cleared only by setFile.
   */
  private transient String toString = null;



  public TextFile(Presentable owner, String packagePrefix, int mode,
                  String fileName,
                  String charsetName,
                  char[] separatorsForReading)
  {
    this(owner, packagePrefix, mode, fileName, null, charsetName, separatorsForReading);
  }

  public TextFile(Presentable owner, String packagePrefix, URL url,
                  String charsetName,
                  char[] separatorsForReading)
  {
    this(owner, packagePrefix, READ, null, url, charsetName, separatorsForReading);
  }

  /**
   * Both public constructors end here, passing either a file name or a URL, never both.
   */
  private TextFile(Presentable owner, String packagePrefix, int mode,
                   String fileName, URL url,
                   String charsetName,
                   char[] separatorsForReading)
  {
    if (owner == null)
      throw Utils.dropLastFromStack(new IllegalArgumentException(Messages.Connectivity_errorOwnerIsNull));
    this.owner = owner;

    // An owner whose presentation reports mode 1 cannot use this class, so construction fails at
    // once.
    if ((owner.getPresentation() != null) && (owner.getPresentation().getMode() == 1))
      throw Utils.dropStack(new RuntimeException(Messages.TextFile_errorNotSupportedInAppletMode));

    // With no charset given, the platform default is used for both reading and writing.
    this.charsetName = (charsetName == null) ? Charset.defaultCharset().name() : charsetName;

    this.packagePrefix = packagePrefix;

    // An empty file name with no URL leaves the instance without a source, and setFile or setURL
    // must supply one before any read or write.
    if (((fileName != null) && (fileName.length() > 0)) || (url != null))
      setFile(fileName, url, mode);
    else
      this.mode = mode;

    this.separatorsForReading = (separatorsForReading == null) ? new char[0] : separatorsForReading;

    // Scans the separators once so later reads can test two flags instead of the array.
    boolean space = false, nl = false;
    for (char c : this.separatorsForReading)
      if (c == '\n')
        nl = true;
      else if (c == ' ')
        space = true;

    ignoreNLSeparator = !nl;
    ignoreSpaceSeparator = !space;
  }

  @Override
  public void restoreOwner(Object owner)
  {
    // Any argument that is not a Presentable is ignored, which keeps the previous owner.
    if (owner instanceof Presentable)
      this.owner = (Presentable) owner;
  }


  private void setFile(String fileName, URL url, int mode)
  {
    // Clears the cached description because the source or mode may change below.
    toString = null;

    if ((mode != READ) && (mode != WRITE) && (mode != WRITE_APPEND))
      throw new IllegalArgumentException(Messages.TextFile_errorIncorrectMode);

    // Keeps the previous source and mode so that streams are closed only when something actually
    // changes.
    File oldFile = file;
    URL oldUrl = this.url;
    int oldMode = this.mode;

    this.mode = mode;
    boolean read = (mode == READ);

    if (fileName != null)
      {
        assert url == null;
        url = null;
        File f = new File(fileName);
        // Only in READ mode, and only for a file that does not exist, is the name resolved through
        // the owner's package path; the result may be a File or a URL, and the read then comes
        // from it.
        if (read && !f.exists())
          {
            Object o = Utils.resolveExistingPath(owner, packagePrefix, fileName);
            if (o == null)
              throw new IllegalArgumentException(Messages.TextFile_errorFileCannotBeAccessed);
            f = (o instanceof File) ? (File) o : null;
            url = (o instanceof URL) ? (URL) o : null;
          }
        file = f;
        this.url = url;
      }
    else if (url != null)
      {
        if (read)
          {
            file = null;
            this.url = url;
          }
        else
          throw new IllegalArgumentException(Messages.TextFile_errorSettingUrlIsOnlySupportedInREADMode);
      }
    else
      throw new IllegalArgumentException(Messages.TextFile_errorUnknownSource);

    // Closes the open streams when the file, URL or mode differs from before, but only if a
    // previous source existed.
    if (((oldFile != null) ? !oldFile.equals(file) : file != null) ||
        ((oldUrl != null) ? !oldUrl.equals(this.url) : this.url != null) ||
        (oldMode != this.mode))
      if ((oldFile != null) || (oldUrl != null))
        close();
  }

  private void ensureReady(boolean read)
  {
    ensureReady(read, false);
  }

  /**
   * Checks that the call matches the mode and opens the stream on first use. mayReachEOF decides
   * whether running out of lines throws or leaves currentRemainder null.
   */
  private void ensureReady(boolean read, boolean mayReachEOF)
  {
    if (read != (mode == READ))
      throw new UnsupportedOperationException(
        (read) ? Messages.TextFile_errorCannotReadInWriteMode :
          Messages.TextFile_errorCannotWriteInReadMode);

    if (read)
      {
        // An open reader only needs its line buffer refilled.
        if (reader != null)
          {
            ensureLinesForTokenCached(mayReachEOF);
            return;
          }
      }
    else
      {
        if (writer != null)
          return;
      }

    try
      {
        if (read)
          {
            InputStream is = (file != null) ? new FileInputStream(file) : url.openStream();
            reader = new LineNumberReader(new InputStreamReader(is, charsetName));
            ensureLinesForTokenCached(mayReachEOF);
          }
        else
          {
            assert file != null;
            // Missing parent directories are created before opening, and WRITE_APPEND opens the
            // file for appending instead of truncating it.
            File f = file.getParentFile();
            if ((f != null) && !f.exists())
              f.mkdirs();
            FileOutputStream o = new FileOutputStream(file, mode == WRITE_APPEND);
            writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(o, charsetName)), false);
          }
      }
    catch (IOException e)
      {
        throw new RuntimeException(String.format(Messages.TextFile_errorCouldntOpen, e.getMessage()), e);
      }
  }

  /**
   * Makes sure currentRemainder holds text containing a separator, or the last text before EOF.
   * With separators {','} and lines "a", "b", "c,d", it ends up holding "a\nb\nc,d".
   */
  private void ensureLinesForTokenCached(boolean mayReachEOF)
  {
    try
      {
        if (currentRemainder == null)
          {
            currentRemainder = reader.readLine();
            if (currentRemainder == null)
              if (!mayReachEOF)
                throw new RuntimeException(Messages.TextFile_errorEOF);
              else
                return;
          }

        // newline is not a separator: join following lines until one contains a separator
        if ((ignoreNLSeparator) && (indexOfFirstSeparator(currentRemainder) < 0))
          {
            StringBuilder sb = new StringBuilder(currentRemainder);
            do
              {
                String line = reader.readLine();
                if (line == null)
                  break;
                int sepIndex = indexOfFirstSeparator(line);
                sb.append('\n').append(line);
                if (sepIndex >= 0)
                  break;
              }
            while (true);
            currentRemainder = sb.toString();
          }
      }
    catch (IOException e)
      {
        throw new RuntimeException(String.format(Messages.TextFile_errorCouldntRead, e.getMessage()), e);
      }
  }

  /**
   * Returns the smallest index at or after startIndex of any separator, or -1 when none is found,
   * which is always the case with no separators. With separators {',',';'}, "x;y,z" gives 1.
   */
  private int indexOfFirstSeparator(String s, int startIndex)
  {
    int foundIndex = Integer.MAX_VALUE;
    for (char c : separatorsForReading)
      {
        int index = s.indexOf(c, startIndex);
        if ((index >= 0) && (index < foundIndex))
          foundIndex = index;
      }
    return (foundIndex < Integer.MAX_VALUE) ? foundIndex : -1;
  }

  private int indexOfFirstSeparator(String s)
  {
    return indexOfFirstSeparator(s, 0);
  }


  /**
   * Closes whichever stream is open. The finally block clears all stream state even if closing
   * fails, so the next call reopens from the start.
   */
  public void close()
  {
    try
      {
        if (reader != null)
          reader.close();
        if (writer != null)
          writer.close();
      }
    catch (IOException e)
      {
        throw new RuntimeException(Messages.TextFile_errorCouldntClose);
      }
    finally
      {
        writer = null;
        reader = null;
        currentRemainder = null;
      }
  }

  public void setFile(String fileName, int mode)
  {
    setFile(fileName, null, mode);
  }

  public void setURL(URL url)
  {
    setFile(null, url,     READ);
  }

  /**
   * Switching mode reapplies the current source, which closes the open stream; a file is passed by
   * its absolute path.
   */
  public void setMode(int mode)
  {
    if (mode == this.mode)
      return;
    String fileName = (file != null) ? file.getAbsolutePath() : null;
    setFile(fileName, url, mode);
  }

  public void print(boolean b)
  {
    ensureReady(false);
    writer.print(b);
  }

  public void print(char c)
  {
    ensureReady(false);
    writer.print(c);
  }

  public void print(char[] chars)
  {
    ensureReady(false);
    writer.print(chars);
  }

  public void print(double d)
  {
    ensureReady(false);
    writer.print(d);
  }

  public void print(float f)
  {
    ensureReady(false);
    writer.print(f);
  }

  public void print(int i)
  {
    ensureReady(false);
    writer.print(i);
  }

  public void print(long l)
  {
    ensureReady(false);
    writer.print(l);
  }

  public void print(Object obj)
  {
    ensureReady(false);
    writer.print(obj);
  }

  public void print(String s)
  {
    ensureReady(false);
    writer.print(s);
  }

  public void println()
  {
    ensureReady(false);
    writer.println();
  }

  public void println(boolean b)
  {
    ensureReady(false);
    writer.println(b);
  }

  public void println(char c)
  {
    ensureReady(false);
    writer.println(c);
  }

  public void println(char[] chars)
  {
    ensureReady(false);
    writer.println(chars);
  }

  public void println(double d)
  {
    ensureReady(false);
    writer.println(d);
  }

  public void println(float f)
  {
    ensureReady(false);
    writer.println(f);
  }

  public void println(int i)
  {
    ensureReady(false);
    writer.println(i);
  }

  public void println(long l)
  {
    ensureReady(false);
    writer.println(l);
  }

  public void println(Object obj)
  {
    ensureReady(false);
    writer.println(obj);
  }

  public void println(String s)
  {
    ensureReady(false);
    writer.println(s);
  }

  public void printf(Locale l, String format, Object... argArray)
  {
    ensureReady(false);
    writer.printf(l, format, argArray);
  }

  public void printf(String format, Object... argArray)
  {
    ensureReady(false);
    writer.printf(format, argArray);
  }

  public int getLineNumber()
  {
    if (mode != READ)
      throw new UnsupportedOperationException(Messages.TextFile_errorGetLineNumberRequiresREADMode);

    if (reader != null)
      {
        ensureReady(true, true);
        if (currentRemainder != null)
          {
            int nlCount = 0;
            for (int i = 0; i < currentRemainder.length(); i++)
              if (currentRemainder.charAt(i) == '\n')
                nlCount++;
            return reader.getLineNumber() - nlCount;
          }
        else
          return -1;
      }
    return 0;
  }

  /**
   * May read ahead one line from the source to find out whether anything is left.
   */
  public boolean canReadMore()
  {
    ensureReady(true, true);
    if (currentRemainder != null)
      return true;
    else
      return false;
  }

  /**
   * Returns the rest of the current line after any tokens already read. For line "1,2,3" after
   * readInt, it returns "2,3". When lines were joined, only the part up to the first '\n' is
   * returned and the rest stays buffered.
   */
  public String readLine()
  {
    ensureReady(true, true);
    if (currentRemainder == null)
      return null;

    String line;
    if (ignoreNLSeparator)
      {
        int nlIndex = currentRemainder.indexOf('\n');
        if (nlIndex >= 0)
          {
            line = currentRemainder.substring(0, nlIndex);
            currentRemainder = (nlIndex < currentRemainder.length() - 1) ? currentRemainder.substring(nlIndex + 1) : null;
          }
        else
          {
            line = currentRemainder;
            currentRemainder = null;
          }
      }
    else
      {
        line = currentRemainder;
        currentRemainder = null;
      }

    return line;
  }

  /**
   * Accepts true or false in any letter case, optionally wrapped in double quotes, such as "TRUE".
   */
  public boolean readBoolean()
  {
    ensureReady(true);
    String token = extractToken();
    if (ignoreSpaceSeparator)
      token = trimSpaces(token);

    if (token.equalsIgnoreCase("true") || token.equalsIgnoreCase("\"true\""))
      return true;
    if (token.equalsIgnoreCase("false") || token.equalsIgnoreCase("\"false\""))
      return false;

    throw newReadingException(String.format(Messages.TextFile_errorParsingBoolean, token));
  }

  public byte readByte()
  {
    ensureReady(true);
    String token = extractToken();
    if (ignoreSpaceSeparator)
      token = trimSpaces(token);

    try
      {
        return Byte.parseByte(token);
      }
    catch (NumberFormatException e)
      {
        throw newReadingException(String.format(Messages.TextFile_errorParsingByte, token));
      }
  }

  public short readShort()
  {
    ensureReady(true);
    String token = extractToken();
    if (ignoreSpaceSeparator)
      token = trimSpaces(token);

    try
      {
        return Short.parseShort(token);
      }
    catch (NumberFormatException e)
      {
        throw newReadingException(String.format(Messages.TextFile_errorParsingShort, token));
      }
  }

  /**
   * When spaces are not separators, a token longer than one character is trimmed: " x " gives 'x',
   * and a token made only of spaces gives a single space. An empty token, for example between two
   * adjacent separators, throws.
   */
  public char readChar()
  {
    ensureReady(true);
    String token = extractToken();
    if (ignoreSpaceSeparator && (token.length() > 1))
      {
        String s = trimSpaces(token);
        if (s.length() == 0)
          return token.charAt(0);
        else
          token = s;
      }
    if (token.length() != 1)
      throw newReadingException(String.format(Messages.TextFile_errorGettingCharacter, token));

    return token.charAt(0);
  }

  public int readInt()
  {
    ensureReady(true);
    String token = extractToken();
    if (ignoreSpaceSeparator)
      token = trimSpaces(token);

    try
      {
        return Integer.parseInt(token);
      }
    catch (NumberFormatException e)
      {
        throw newReadingException(String.format(Messages.TextFile_errorParsingInt, token));
      }
  }

  public long readLong()
  {
    ensureReady(true);
    String token = extractToken();
    if (ignoreSpaceSeparator)
      token = trimSpaces(token);

    try
      {
        return Long.parseLong(token);
      }
    catch (NumberFormatException e)
      {
        throw newReadingException(String.format(Messages.TextFile_errorParsingLong, token));
      }
  }

  public float readFloat()
  {
    ensureReady(true);
    String token = extractToken();
    if (ignoreSpaceSeparator)
      token = trimSpaces(token);

    try
      {
        return Float.parseFloat(token);
      }
    catch (NumberFormatException e)
      {
        // Retries with commas turned into dots, so "3,5" reads as 3.5; this can only happen when
        // ',' is not a separator.
        try
          {
            return Float.parseFloat(token.replace(',', '.'));
          }
        catch (NumberFormatException e1)
          {
            throw newReadingException(String.format(Messages.TextFile_errorParsingFloat, token));
          }
      }
  }

  public double readDouble()
  {
    ensureReady(true);
    String token = extractToken();
    if (ignoreSpaceSeparator)
      token = trimSpaces(token);

    try
      {
        return Double.parseDouble(token);
      }
    catch (NumberFormatException e)
      {
        try
          {
            return Double.parseDouble(token.replace(',', '.'));
          }
        catch (NumberFormatException e1)
          {
            throw newReadingException(String.format(Messages.TextFile_errorParsingDouble, token));
          }
      }
  }

  /**
   * Strips only ' ' characters from both ends, unlike String.trim, so tabs and other control
   * characters stay.
   */
  static String trimSpaces(String s)
  {
    int start = 0;
    int end = s.length();
    while ((start < end) && (s.charAt(start) == ' '))
      start++;
    while ((start < end) && (s.charAt(end - 1) == ' '))
      end--;
    return s.substring(start, end);
  }

  /**
   * Returns the token as cut, without trimming; it may contain '\n' when lines were joined.
   */
  public String readString()
  {
    ensureReady(true);
    return extractToken();
  }

  /**
   * Skips within the buffered text first, then skips the rest from the reader, where line
   * terminators count as characters. With remainder "abc" and n = 5, three characters are dropped,
   * then reader.skip(2) is called, and 5 is returned if both are skipped.
   */
  public long skipChars(long n)
  {
    if (n < 0)
      throw new IllegalArgumentException(Messages.TextFile_errorInvalidSkipCharsN);

    ensureReady(true);

    // Here n is smaller than an int length, so the cast cannot overflow.
    if (n < currentRemainder.length())
      currentRemainder = currentRemainder.substring((int) n);
    else if (n == currentRemainder.length())
      currentRemainder = null;
    else
      {
        n -= currentRemainder.length();
        long actual = currentRemainder.length();
        currentRemainder = null;
        try
          {
            n = actual + reader.skip(n);
          }
        catch (IOException e)
          {
            throw newReadingException(String.format(Messages.TextFile_errorInSkip, e.getMessage()));
          }
      }

    return n;
  }

  /**
   * Counts each separator found as the end of one token. When newline is a separator, the end of a
   * line also ends a token. With separators {',','\n'}, remainder "a,b", next line "c,d" and n =
   * 3, the count is 1 from the comma, 2 from the line end and 3 from the comma in "c,d", leaving
   * "d" buffered.
   */
  public int skipTokens(int n)
  {
    if (n < 0)
      throw new IllegalArgumentException(Messages.TextFile_errorInvalidSkipTokensN);
    if (n == 0)
      return 0;

    int count = 0;
    ensureReady(true);

    int sepIndex = -1;
    do
      {
        sepIndex = indexOfFirstSeparator(currentRemainder, sepIndex + 1);
        if (sepIndex >= 0)
          count++;
      }
    while ((sepIndex >= 0) && (count < n));

    // When newline is a separator and the count is still short, the end of the buffered line ends
    // one more token.
    if ((count < n) && !ignoreNLSeparator)
      {
        currentRemainder = null;
        count++;
      }
    else
      currentRemainder = (sepIndex >= 0) ? currentRemainder.substring(sepIndex + 1) : null;

    if (count == n)
      return count;

    // Reads further lines until n tokens are counted. If the source ends or fails first, the
    // smaller count is returned.
    String line = null;
    while (count < n)
      {
        try
          {
            line = reader.readLine();
          }
        catch (IOException e)
          {
            return count;
          }

        if (line == null)
          return count;

        sepIndex = -1;
        do
          {
            sepIndex = indexOfFirstSeparator(line, sepIndex + 1);
            if (sepIndex >= 0)
              count++;
          }
        while ((sepIndex >= 0) && (count < n));

        if ((count < n) && !ignoreNLSeparator)
          count++;
      }

    currentRemainder = (sepIndex >= 0) ? line.substring(sepIndex + 1) : null;
    return count;
  }

  /**
   * Builds a message with the source and current line. It then removes the first stack frame,
   * which is this method, so the trace starts at the read method that failed.
   */
  private RuntimeException newReadingException(String message)
  {
    RuntimeException ex = new RuntimeException(
      String.format(Messages.TextFile_errorInReading, message,
                    (file != null) ? Messages.TextFile_file + file.getAbsolutePath() : Messages.TextFile_url +
                                                                                       url.toExternalForm(),
                    getLineNumber()));
    StackTraceElement[] ste = ex.getStackTrace();
    if (ste.length > 0)
      {
        StackTraceElement[] newSte = new StackTraceElement[ste.length - 1];
        System.arraycopy(ste, 1, newSte, 0, newSte.length);
        ex.setStackTrace(newSte);
      }
    return ex;
  }

  /**
   * Requires a non-null currentRemainder, which ensureReady(true) guarantees. For "1,2" with
   * separator ',', it returns "1" and keeps "2". For "1," it keeps an empty string, and when no
   * separator is found the whole text is returned and the buffer is cleared.
   */
  private String extractToken()
  {
    String token;

    int sepIndex = indexOfFirstSeparator(currentRemainder);
    if (sepIndex >= 0)
      {
        token = currentRemainder.substring(0, sepIndex);
        currentRemainder = currentRemainder.substring(sepIndex + 1);
      }
    else
      {
        token = currentRemainder;
        currentRemainder = null;
      }

    return token;
  }

  @Override
  public String toString()
  {
    // Built once and reused until setFile clears it, so the current-line part shows the line
    // number at the time the string was built.
    if (toString == null)
      {
        StringBuilder sb = new StringBuilder(Messages.TextFile_textFile_toStringPart);
        if (url != null)
          sb.append(Messages.TextFile_url).append(url);
        else
          sb.append(Messages.TextFile_file).append(file);
        sb.append(Utils.LINE_SEPARATOR);
        sb.append(Messages.TextFile_mode);
        sb.append((mode == READ) ? Messages.TextFile_read : ((mode == WRITE) ? Messages.TextFile_write : Messages
          .TextFile_writeAppend));
        sb.append(Utils.LINE_SEPARATOR);
        sb.append(Messages.TextFile_charset);
        sb.append(charsetName);
        if (reader != null)
          {
            sb.append(Utils.LINE_SEPARATOR);
            sb.append(Messages.TextFile_currentLine).append(reader.getLineNumber());
          }
        toString = sb.toString();
      }
    return toString;
  }

}
