/*
 * Parses a dotted-decimal string into four octets for the IP base class, and toString joins the
 * stored octets back with dots.
 */
package lanvovia.util;

/**
 * <p>IPv4アドレス表現。</p>
 */
public class IPv4 extends IP {
    private static final long serialVersionUID = 1L;

    private static int[] parse(String address) throws IPFormatException {
        // The -1 limit keeps trailing empty parts, so "1.2.3.4." splits into five parts and is
        // rejected instead of being read as four.
        String[] num = address.split("\\.", -1);
        if(num.length!=4)
            throw new IPFormatException(address);
        int[] ret = new int[4];
        for(int i=0;i<4;i++) {
            // One to three digits each, so "010" is read as 10, and an empty part or a sign is
            // rejected.
            if(!num[i].matches("[0-9]{1,3}"))
                throw new IPFormatException(address);
            ret[i] = Integer.parseInt(num[i]);
            // Three digits can reach 999, so values such as 256 are rejected here.
            if(ret[i]>255)
                throw new IPFormatException(address);
        }
        return ret;
    }

    private IPv4(IP ip) {
        super(ip);
    }

    IP getReplica() {
        return new IPv4(this);
    }

    /**
     * コンストラクタ。
     *
     * @param ip IPv4表現文字列(ドット区切り10進)
     */
    public IPv4(String ip) throws IPFormatException {
        // Surrounding whitespace is trimmed before parsing.
        super(parse(ip.trim()));
    }

    public String toString() {
        return addr[0]+"."+addr[1]+"."+addr[2]+"."+addr[3];
    }
}
