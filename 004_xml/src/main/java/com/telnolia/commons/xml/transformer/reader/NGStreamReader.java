package com.telnolia.commons.xml.transformer.reader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Classe utilizada para realizar a leitura de qualquer InputStream.
 */
public class NGStreamReader {

  /**
   * A stream que será lida
   */
  private final transient InputStream stream;
  /**
   * Buffer default
   */
  private static final int SIZE = 512;
  private final transient char eol;
  /**
   * The buffer where data is stored.
   */
  private final transient byte[] buf = new byte[ SIZE ];
  /**
   * The number of valid bytes in the buffer.
   */
  private transient int len = -1;
  /**
   * Current index to the buffer
   */
  private transient int pos = 0;
  /**
   * Record length for fixed-size blocks; zero turns block filtering off.
   */
  private transient int block = 0;
  /**
   * Bytes consumed by earlier buffer fills, so the block position stays correct across refills.
   */
  private transient int offset = 0;

  /**
   * Construtor padrão
   * @param stream Stream de entrada
   */
  public NGStreamReader(InputStream stream) {
    this(stream, '\n');
  }

  /**
   * Construtor padrão
   * @param stream Stream de entrada
   * @param eol Fim de linha
   */
  public NGStreamReader(InputStream stream, char eol) {
    super();
    this.stream = stream;
    this.eol = eol;
  }

  /**
   * Atribui o bloco de leitura
   * @param block
   */
  public void setBlock(int block) {
    this.block = block;
  }

  /**
   * Ler uma linha da stream
   * @return String lida até o fim de linha
   * @throws java.io.IOException
   */
  public String readLine() throws IOException {
    StringBuffer ret = new StringBuffer();
    readLine(ret);
    // An empty line comes back as "" while bytes remain, in the buffer or the stream. null means
    // nothing was read and the stream has ended.
    if (ret.length() == 0 && len == -1) {
      return null;
    }
    return ret.toString();
  }

  private void readLine(StringBuffer ret) throws IOException {
    boolean repeat;
    do {
      repeat = false;
      if (len == -1) {
        len = stream.read(buf);
        if (len == -1) {
          return; // End of stream -> Finished reading line.
        }
        pos = 0;
      }
      while (pos < len && buf[ pos] != eol) {
        // With a block size set, the two bytes after each block are skipped
        if (block == 0 || (offset + pos) % (block + 2) < block) {
          // Each byte becomes one char by its unsigned value, so bytes are read as ISO-8859-1.
          ret.append((char) (buf[ pos] & 0xff));
        }
        pos++;
      }
      if (pos == len) {
        offset += len;
        len = -1;
        repeat = true;
      } else {
        // Reached eol: drop a trailing '\r' and skip the eol char.
        if (eol == '\n' && ret.length() > 0 &&
                ret.charAt(ret.length() - 1) == '\r') {
          ret.deleteCharAt(ret.length() - 1);
        }
        pos++;
      }
    } while (repeat);
  }


}
