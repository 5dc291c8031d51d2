package util;

import java.nio.ByteOrder;

/**
 * What NativeLibChecker reads of an ELF file, filled step by step.
 */
public final class ElfInfo {

    public int machine;
    public boolean is64bits;
    public String arch = "";
    public boolean hasFpu;

    // Handed on from one reader to the next
    public ByteOrder order;
    public long sectionHeaderOffset;
    public int sectionHeaderSize;
    public int sectionHeaderCount;
    public long attributesOffset;
    public long attributesSize;
}
