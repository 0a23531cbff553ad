/*
 * Reads the data codewords from a square QR bit matrix. readFormatInfo and readVersionInfo decode
 * the two header fields and cache them. readCodewords calls both, removes the data mask from the
 * matrix in place, then collects data bits in column pairs. appendBit swaps row and column when
 * mirror is set. reset clears the caches and sets mirror, so a mirrored retry decodes afresh.
 * transpose rewrites the matrix itself.
 */
package unnamed;

public final class QrMatrixReader {

  public final BitMatrix matrix;
  public QrVersion version;
  public FormatInfo formatInfo;
  public boolean mirror;

  public QrMatrixReader(BitMatrix matrix) throws FormatException {
    // Only heights of the form 4k+1 that are at least 21 pass, for example 21, 25 or 29. A height
    // of 22 or 17 throws.
    int dimension = matrix.getHeight();
    if (dimension < 21 || (dimension & 0x03) != 1) {
      throw FormatException.getFormatInstance();
    }
    this.matrix = matrix;
  }

  /**
   * Shifts the accumulator left and adds the bit. For example, accumulator 0b101 with a set bit
   * gives 0b1011.
   */
  public final int appendBit(int row, int col, int bitIndex) {
    boolean bitSet = mirror ? matrix.get(col, row) : matrix.get(row, col);
    return (bitIndex << 1) | (bitSet ? 0x1 : 0x0);
  }

  // Swaps the matrix across its main diagonal.
  public void transpose() {
    // Flipping both cells when they differ swaps them, since equal pairs already match. Starting y
    // at x + 1 visits each off-diagonal pair once.
    for (int x = 0; x < matrix.getWidth(); x++) {
      for (int y = x + 1; y < matrix.getHeight(); y++) {
        if (matrix.get(x, y) != matrix.get(y, x)) {
          matrix.flip(y, x);
          matrix.flip(x, y);
        }
      }
    }
  }

  public byte[] readCodewords() throws FormatException {
    FormatInfo formatInfo = readFormatInfo();
    QrVersion version = readVersionInfo();

    // The mask is undone on the shared matrix itself, so the bits read below are unmasked.
    DataMask dataMask = DataMask.values()[formatInfo.getDataMask()];
    int dimension = matrix.getHeight();
    dataMask.unmaskBitMatrix(matrix, dimension);
    BitMatrix functionPattern = version.buildFunctionPattern();
    byte[] codewords = new byte[version.getTotalCodewords()];
    boolean readingUp = true;
    int resultOffset = 0;
    int currentByte = 0;
    int bitsRead = 0;
    // Pairs are read right to left, going up and down in turn. When a pair would start at column 6
    // it starts at 5 instead, so column 6 is never read. For height 21 the pairs start at 20, 18,
    // down to 8, then at 5, 3 and 1.
    for (int columnPair = dimension - 1; columnPair > 0; columnPair -= 2) {
      if (columnPair == 6) {
        columnPair--;
      }
      for (int row = 0; row < dimension; row++) {
        int rowOffset = readingUp ? dimension - 1 - row : row;
        for (int columnIndex = 0; columnIndex < 2; columnIndex++) {
          int col = columnPair - columnIndex;
          // Cells set in the function pattern hold no data and are skipped without being counted.
          if (functionPattern.get(col, rowOffset)) {
            continue;
          }
          bitsRead++;
          currentByte = currentByte << 1;
          if (matrix.get(col, rowOffset)) {
            currentByte |= 0x1;
          }
          // If we've made a whole byte, save it off
          if (bitsRead == 8) {
            codewords[resultOffset++] = (byte) currentByte;
            bitsRead = 0;
            currentByte = 0;
          }
        }
      }
      readingUp ^= true; // switch directions
    }
    // A count of whole bytes that differs from the version's total means the read failed. Leftover
    // bits short of a byte are not stored.
    if (resultOffset != version.getTotalCodewords()) {
      throw FormatException.getFormatInstance();
    }
    return codewords;
  }

  public FormatInfo readFormatInfo() throws FormatException {
    FormatInfo formatInfo = this.formatInfo;
    if (formatInfo != null) {
      return formatInfo;
    }

    int formatInfoBits1 = 0;

    // The first copy is 15 bits: six down column 8, three around the corner and six along row 8.
    for (int i = 0; i < 6; i++) {
      formatInfoBits1 = appendBit(i, 8, formatInfoBits1);
    }
    formatInfoBits1 = appendBit(8, 7, appendBit(8, 8, appendBit(7, 8, formatInfoBits1)));
    for (int j = 5; j >= 0; j--) {
      formatInfoBits1 = appendBit(8, j, formatInfoBits1);
    }

    int dimension = matrix.getHeight();
    // The second copy is also 15 bits: seven from the far end of row 8 and eight from the far end
    // of column 8.
    int formatInfoBits2 = 0;
    int jMin = dimension - 7;
    for (int j = dimension - 1; j >= jMin; j--) {
      formatInfoBits2 = appendBit(8, j, formatInfoBits2);
    }
    for (int i = dimension - 8; i < dimension; i++) {
      formatInfoBits2 = appendBit(i, 8, formatInfoBits2);
    }

    formatInfo = FormatInfo.decodeFormatInformation(formatInfoBits1, formatInfoBits2);
    if (formatInfo != null) {
      this.formatInfo = formatInfo;
      return formatInfo;
    }
    throw FormatException.getFormatInstance();
  }

  public QrVersion readVersionInfo() throws FormatException {
    QrVersion version = this.version;
    if (version != null) {
      return version;
    }

    int dimension = matrix.getHeight();
    // Estimated from the size: height 21 gives 1 and height 45 gives 7. Up to 6 the version
    // follows from the size alone and is returned without being cached.
    int provisionalVersion = (dimension - 17) / 4;
    if (provisionalVersion <= 6) {
      return QrVersion.getVersionForNumber(provisionalVersion);
    }

    int versionBits = 0;
    // Reads a 6 by 3 block into 18 bits, then accepts the decoded version only if its dimension
    // equals the actual height.
    int ijMin = dimension - 11;
    for (int i = 5; i >= 0; i--) {
      for (int j = dimension - 9; j >= ijMin; j--) {
        versionBits = appendBit(j, i, versionBits);
      }
    }

    version = QrVersion.decodeVersionInformation(versionBits);
    if (version != null && version.getDimensionForVersion() == dimension) {
      this.version = version;
      return version;
    }


    // If the first read fails, the same block is read again with the arguments swapped.
    versionBits = 0;
    for (int i = 5; i >= 0; i--) {
      for (int j = dimension - 9; j >= ijMin; j--) {
        versionBits = appendBit(i, j, versionBits);
      }
    }

    version = QrVersion.decodeVersionInformation(versionBits);
    if (version != null && version.getDimensionForVersion() == dimension) {
      this.version = version;
      return version;
    }
    throw FormatException.getFormatInstance();
  }

  public void unmask() {
    // Does nothing until format info has been read and cached.
    if (formatInfo == null) {
      return; // No format info
    }
    DataMask dataMask = DataMask.values()[formatInfo.getDataMask()];
    int dimension = matrix.getHeight();
    dataMask.unmaskBitMatrix(matrix, dimension);
  }

  public void reset(boolean mirror) {
    // Clearing both caches makes the next reads decode them again under the new mirror setting.
    version = null;
    formatInfo = null;
    this.mirror = mirror;
  }
}
