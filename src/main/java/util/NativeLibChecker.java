package util;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads the ELF data of the native library, following the ELF specification and, for ARM, its
 * build attributes ("ELF for the ARM Architecture"), and keeps the result of the CPU check. Each
 * reader returns false when the file isn't ELF or its step fails.
 */
public final class NativeLibChecker {

    private static final int SHT_ARM_ATTRIBUTES = 0x70000003;
    private static final int TAG_FILE = 1;
    private static final int TAG_CPU_ARCH = 6;
    private static final int TAG_VFP_ARCH = 10;
    private static final int TAG_COMPATIBILITY = 32;
    private static final String[] CPU_ARCHS = {"Pre-v4", "v4", "v4T", "v5T", "v5TE", "v5TEJ", "v6", "v6KZ",
            "v6T2", "v6K", "v7", "v6-M", "v6S-M", "v7E-M", "v8"};

    public static String errorMsg;
    public static boolean compatible;
    public static MachineSpecs machineSpecs;

    /**
     * Reads the ELF header: the class (32 or 64 bits), the byte order, e_machine and where the
     * section header table is.
     */
    public static boolean readElfHeader(RandomAccessFile in, ElfInfo elf) {
        try {
            byte[] ident = new byte[16];
            in.readFully(ident);
            if (ident[0] != 0x7f || ident[1] != 'E' || ident[2] != 'L' || ident[3] != 'F'
                    || ident[4] < 1 || ident[4] > 2 || ident[5] < 1 || ident[5] > 2)
                return false;
            elf.is64bits = ident[4] == 2;
            elf.order = ident[5] == 1 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
            int width = elf.is64bits ? 8 : 4;
            // From e_type to e_shnum: e_entry, e_phoff and e_shoff are one word each
            ByteBuffer header = read(in, 22 + 3 * width, elf.order);
            elf.machine = header.getShort(2) & 0xffff;
            elf.sectionHeaderOffset = word(header, 8 + 2 * width, width);
            elf.sectionHeaderSize = header.getShort(18 + 3 * width) & 0xffff;
            elf.sectionHeaderCount = header.getShort(20 + 3 * width) & 0xffff;
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /**
     * Finds the SHT_ARM_ATTRIBUTES section among the section headers.
     */
    public static boolean readSectionHeaders(RandomAccessFile in, ElfInfo elf) {
        try {
            int width = elf.is64bits ? 8 : 4;
            for (int i = 0; i < elf.sectionHeaderCount; i++) {
                in.seek(elf.sectionHeaderOffset + (long) i * elf.sectionHeaderSize);
                // sh_name, sh_type, then sh_flags, sh_addr, sh_offset and sh_size, a word each
                ByteBuffer section = read(in, 8 + 4 * width, elf.order);
                if (section.getInt(4) == SHT_ARM_ATTRIBUTES) {
                    elf.attributesOffset = word(section, 8 + 2 * width, width);
                    elf.attributesSize = word(section, 8 + 3 * width, width);
                    return true;
                }
            }
        } catch (IOException | RuntimeException e) {
            // no attributes
        }
        return false;
    }

    /**
     * Reads the file attributes of the "aeabi" vendor: Tag_CPU_arch gives arch, Tag_VFP_arch
     * hasFpu.
     */
    public static boolean readArmAttributes(RandomAccessFile in, ElfInfo elf) {
        try {
            in.seek(elf.attributesOffset);
            ByteBuffer data = read(in, (int) elf.attributesSize, elf.order);
            if (data.get() != 'A')
                return false;
            // Vendor sections: a length that counts itself, the vendor's name, then subsections
            while (data.hasRemaining()) {
                int end = data.position() + data.getInt();
                boolean aeabi = string(data).equals("aeabi");
                while (aeabi && data.position() < end) {
                    // Subsections: a tag, a size that counts the tag and itself, then attributes
                    int subsectionEnd = data.position();
                    int tag = data.get();
                    subsectionEnd += data.getInt();
                    while (tag == TAG_FILE && data.position() < subsectionEnd) {
                        int attribute = uleb128(data);
                        if (attribute == 4 || attribute == 5 || attribute > TAG_COMPATIBILITY && attribute % 2 == 1) {
                            string(data);
                        } else if (attribute == TAG_COMPATIBILITY) {
                            uleb128(data);
                            string(data);
                        } else {
                            int value = uleb128(data);
                            if (attribute == TAG_CPU_ARCH)
                                elf.arch = value < CPU_ARCHS.length ? CPU_ARCHS[value] : "v" + value;
                            else if (attribute == TAG_VFP_ARCH)
                                elf.hasFpu = value != 0;
                        }
                    }
                    data.position(subsectionEnd);
                }
                data.position(end);
            }
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    public static void close(Closeable closeable) {
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (IOException e) {
            // nothing to do
        }
    }

    private static ByteBuffer read(RandomAccessFile in, int size, ByteOrder order) throws IOException {
        if (size < 0 || size > in.length() - in.getFilePointer())
            throw new EOFException();
        byte[] bytes = new byte[size];
        in.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(order);
    }

    private static long word(ByteBuffer buffer, int index, int width) {
        return width == 8 ? buffer.getLong(index) : buffer.getInt(index) & 0xffffffffL;
    }

    private static String string(ByteBuffer data) {
        StringBuilder text = new StringBuilder();
        for (byte b; (b = data.get()) != 0; )
            text.append((char) b);
        return text.toString();
    }

    private static int uleb128(ByteBuffer data) {
        int value = 0;
        int shift = 0;
        byte b;
        do {
            b = data.get();
            value |= (b & 0x7f) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        return value;
    }
}
