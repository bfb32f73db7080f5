/*
 * Represents an IP address as an array of byte values held in ints, shared by the IPv4 and IPv6
 * subclasses, and builds instances from text through toIP, which tries IPv4 before IPv6. IPMask
 * pairs an address with a prefix length parsed from CIDR text. mask() produces a masked copy
 * through the subclass's getReplica, so the original address is left unchanged. equals requires
 * equal byte counts, while equalsLowBit compares only the trailing bytes both addresses have, so
 * an IPv4 address can match the low bytes of an IPv6 one.
 */
package lanvovia.util;

import java.io.Serializable;

/**
 * <p>IPアドレス抽象クラス。生成メソッド {@link #toIP(String)} が
 * 各IPバージョンのクラスのインスタンスを提供する。</p>
 *
 *
 * @see IPv4
 * @see IPv6
 */
public abstract class IP implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Checked error thrown for unparsable address text; its message wraps the offending text in
     * brackets, e.g. Bad format[1::2::3].
     */
    public static class IPFormatException extends Exception {
        IPFormatException(String address) {
            super(makeStr(address));
        }

        private static String makeStr(String address) {
            StringBuilder buf = new StringBuilder("Bad format[");
            buf = buf.append(address);
            buf = buf.append("]");
            return buf.toString();
        }
    }

    /**
     * Tries IPv4 first, then IPv6, and returns null instead of throwing when neither form parses.
     *  @param ip IPアドレス文字列表現
     */
    public static IP toIP(String ip) {
        IP ret = null;
        try {
            ret = new IPv4(ip);
        } catch(IPFormatException e) {
            try {
                ret = new IPv6(ip);
            } catch(IPFormatException ef) {
            }
        }
        return ret;
    }

    /**
     * IPとマスク。
     */
    public static class IPMask implements Serializable {
        private static final long serialVersionUID=1L;

        private IP ip = null;
        private int mask = -1;

        private IPMask() {}

        /**
         * @param ip_addr IPアドレス
         * @param net_mask ネットワークマスク
         */
        public IPMask(IP ip_addr, int net_mask) {
            ip = ip_addr;
            mask = net_mask;
        }

        /**
         * @param address IPアドレス文字列表現(CIDR表記可)
         * @throws IPFormatException IPアドレス書式例外
         */
        public IPMask(String address) throws IPFormatException {
            String[] sep = address.split("/");
            // Text without a slash gives a single part and an implicit full-length prefix; more
            // than one slash, or a lone slash (which split turns into no parts at all), is
            // rejected.
            if(sep.length>2 || sep.length<1)
                throw new IPFormatException(address);
            // toIP returns null rather than throwing, so a null here is turned into the format
            // exception.
            ip = toIP(sep[0]);
            if(ip==null)
                throw new IPFormatException(address);
            if(sep.length==2) {
                try {
                    // The prefix is stored as parsed; mask() clamps it to the range 0 through the
                    // address width only when it is applied.
                    mask = Integer.parseInt(sep[1]);
                } catch(NumberFormatException e) {
                    throw new IPFormatException(address);
                }
            } else {
                // Without a prefix the full width is used: the byte count times 8, e.g. 128 for
                // the 16 bytes an IPv6 address holds.
                mask = ip.addr.length*8;
            }
        }

        /** @return IPアドレスを返す */
        public IP getIP() { return ip; }
        /** @return ビット長を返す */
        public int getMask() { return mask; }

        /**
         * @return IPアドレス文字列表現(CIDR表記)
         */
        public String toString() {
            StringBuilder buf = new StringBuilder(ip.toString());
            return buf.append("/").append(mask).toString();
        }
    }

    /**
     * One int per byte, most significant first; the copy constructor clones it so a replica never
     * shares the array with its source.
     */
    int[] addr = null;

    IP() {}
    IP(int[] ip) { addr = ip; }
    IP(IP ip) {
        this(ip.addr.clone());
    }

    /**
     * <p>自分と同じ型のインスタンスを返すメソッドを
     * 派生クラスに用意させる。 (本メソッドと {@link #mask(int)}が関連)</p>
     *
     * @return 自分と同じ型で同じ値を持つインスタンス
     */
    abstract IP getReplica();

    /**
     * ビットマスク。
     *
     * @param bit_length CIDR表記のビット長
     * @return マスク結果を返す
     */
    public IP mask(int bit_length) {
        // Works on a replica, so this address is not modified. Bytes wholly inside the prefix are
        // kept while bit_length drops by 8, the byte where the prefix ends keeps only its top
        // bits, and every later byte is zeroed; e.g. a prefix of 20 on 16 bytes keeps bytes 0 and
        // 1, keeps the high four bits of byte 2 and zeroes bytes 3 to 15.
        IP ip = getReplica();
        int max_length = ip.addr.length*8;
        if(bit_length<0) bit_length = 0;
        if(bit_length>max_length) bit_length = max_length;
        for(int no=0;no<ip.addr.length;no++) {
            if(bit_length>0) {
                if(bit_length<8) {
                    int bit = 0x80;
                    int result = 0;
                    while(bit_length>0) {
                        result |= bit&ip.addr[no];
                        --bit_length;
                        bit >>= 1;
                    }
                    ip.addr[no] = result;
                } else {
                    bit_length -= 8;
                }
            } else {
                ip.addr[no] = 0;
            }
        }
        return ip;
    }

    public boolean equals(Object obj) {
        if((obj instanceof IP)==false) return false;
        IP cmp = (IP)obj;
        // Differing byte counts never compare equal here, even when equalsLowBit would match.
        if(cmp.addr.length!=addr.length) return false;
        return equalsLowBit(cmp);
    }

    /**
     * IPv4とIPv6との差分を吸収した判定。<br>
     * 短い方のアドレス長で下位バイトの一致判定を行う。
     *
     * @param ip IPアドレス
     * @return 下位バイトが一致すればtrue
     */
    public boolean equalsLowBit(IP ip) {
        // Skips the extra leading bytes of the longer address so both are aligned on their last
        // byte; a 4-byte and a 16-byte address are compared on bytes 12 to 15 of the longer one
        // against all 4 of the shorter.
        int ip_start=0, my_start=0;
        if(ip.addr.length>addr.length) {
            ip_start = ip.addr.length - addr.length;
        } else if(ip.addr.length<addr.length) {
            my_start = addr.length - ip.addr.length;
        }
        for(;my_start<addr.length;++my_start) {
            if(addr[my_start]!=ip.addr[ip_start]) return false;
            ip_start++;
        }
        return true;
    }

    public int hashCode() {
        int ret = 0;
        // Packs each run of four bytes into one int and XORs the runs together, so the byte count
        // must be a multiple of 4; equal byte arrays give equal hashes, but addresses matching
        // only by equalsLowBit may not.
        for(int i=0;i<addr.length;i+=4) {
            int tmp = 0;
            for(int j=0;j<4;j++) {
                tmp <<= 8;
                tmp |= addr[i+j];
            }
            ret ^= tmp;
        }
        return ret;
    }
}
