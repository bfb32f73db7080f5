/*
 * Parses IPv6 text into the 16-byte array of IP and formats it back in compressed form. parse
 * splits on colons, drops any suffix after %, expands a dotted IPv4 tail into two hex groups, then
 * fills the eight 16-bit groups from the front and from the back around at most one "::" gap,
 * which stays zero. toString renders the groups in lowercase hex without leading zeros and
 * replaces the longest run of zero groups with "::". getReplica supplies the copy that IP.mask
 * works on.
 */
package lanvovia.util;

/**
 * <p>IPv6アドレス表現。</p>
 *
 */
public class IPv6 extends IP {
    /*
     * 指定された16進Stringをintに変換する。
     */
    private static int parse(String address,String num) throws IPFormatException {
        // Radix-16 parsing accepts a sign, so negatives are caught by the range check; an empty or
        // non-hex group also fails, and every failure reports the whole address rather than the
        // group.
        try {
            int ret = Integer.parseInt(num,16);
            if(ret<0 || ret>0xFFFF) throw new IPFormatException(address);
            return ret;
        } catch(NumberFormatException e) {
            throw new IPFormatException(address);
        }
    }

    /*
     * 16ビット単位のint配列をバイト単位のint配列に変換する。
     */
    private static int[] toByte(int[] org)  {
        // Always yields 16 bytes, high byte first for each group; e.g. 0x20a1 gives 0x20 then
        // 0xa1.
        int[] ret = new int[16];
        for(int i=0;i<org.length;i++) {
            ret[i*2] = org[i] >> 8;
            ret[i*2+1] = org[i]&0xFF;
        }
        return ret;
    }

    private static int[] parse(String address) throws IPFormatException {
        // Limit -1 keeps trailing empty strings, so "1::" splits into "1", "" and "", which the
        // gap checks below rely on.
        String[] num = address.split(":", -1);
        if(num.length<1)
            throw new IPFormatException(address);
        int last = num.length-1;
        // Only the text before a % is kept, so a zone suffix is discarded.
        String[] test = num[last].split("%");
        num[last] = test[0];
        try {
            // If the last group parses as IPv4 it is replaced by two hex groups, making the array
            // one element longer; e.g. bytes 192, 0, 2, 1 become "c000" and "201".
            IPv4 v4 = new IPv4(num[last]);
            String[] sub = new String[] {
                toString(v4.addr[0],v4.addr[1]),
                toString(v4.addr[2],v4.addr[3]),
            };
            String[] fix = new String[num.length+1];
            int n = 0;
            for(;n<last;n++)
                fix[n] = num[n];
            fix[n] = sub[0];
            fix[n+1] = sub[1];
            num = fix;
        } catch(IPFormatException s) {
        }
        // The count is checked after the IPv4 tail has been expanded. A "::" at either end gives
        // one empty group more there.
        if(num.length>8+(num[0].isEmpty()?1:0)+(num[num.length-1].isEmpty()?1:0) || num.length<3)
            throw new IPFormatException(address);
        // Blanks around each group are allowed; they are removed before the groups are parsed.
        for(int i=0;i<num.length;i++)
            num[i] = num[i].trim();
        int[] ret = new int[8];
        for(int i=0;i<8;i++) ret[i]=0;
        int top_no = 0;
        // Reads groups from the front until the first empty one, which marks a "::" or a leading
        // colon.
        while(top_no<num.length) {
            if(num[top_no].isEmpty()) break;
            ret[top_no] = parse(address,num[top_no]);
            top_no++;
        }
        // Eight groups with no empty one form a complete address; any other count without an empty
        // group cannot be valid.
        if(top_no==8 && num.length==8) return toByte(ret);
        if(top_no==num.length) throw new IPFormatException(address);

        int last_no = num.length - 1;
        int set_no = 7;
        // Fills the tail from slot 7 backwards, leaving the slots between the two parts at zero;
        // e.g. "1::2" splits into "1", "", "2": top_no becomes 1, "2" goes into slot 7, and
        // last_no stops at 1.
        while(last_no>top_no && !num[last_no].isEmpty()) {
            ret[set_no] = parse(address,num[last_no]);
            last_no--;
            set_no--;
        }
        // Only the empty groups of one "::" may remain between the two parts: one in the middle,
        // two at either end, three for "::" alone.
        if(last_no-top_no != (top_no==0?1:0)+(last_no==num.length-1?1:0))
            throw new IPFormatException(address);
        // A second "::" leaves a non-empty group between the empty ones, which is rejected here.
        for(;last_no>top_no;last_no--)
            if(!num[last_no].isEmpty()) throw new IPFormatException(address);
        return toByte(ret);
    }

    /**
     * Joins two bytes into one group in lowercase hex without leading zeros, e.g. 0x0d and 0xb8
     * give "db8".
     */
    private static String toString(int u, int l) {
        return Integer.toString( (u<<8) | l, 16);
    }

    /**
     * Joins entries from start with colons up to the first null or the end; returns an empty
     * string when start is already past the end or on a null.
     */
    private static String toString(String[] data,int start) {
        if(start>=data.length || data[start]==null) return "";
        StringBuilder buf = new StringBuilder(data[start++]);
        while(start<data.length && data[start]!=null) {
            buf = buf.append(":").append(data[start++]);
        }
        return buf.toString();
    }

    public String toString() {
        String[] num = new String[8];
        int zero = -1;
        int tmp_zero = -1;
        int len = 0;

        // 最長の0の連続を探す
        for(int i=0;i<num.length;i++) {
            // A run of "0" groups replaces the best one only if strictly longer, so among equal
            // runs the earliest wins.
            num[i] = toString(addr[i*2],addr[i*2+1]);
            if(tmp_zero>=0) {
                if("0".equals(num[i])==false) {
                    int tmp_len = i-tmp_zero;
                    if(tmp_len>len) {
                        zero = tmp_zero;
                        len = tmp_len;
                    }
                    tmp_zero = -1;
                }
            } else {
                if("0".equals(num[i])) tmp_zero=i;
            }
        }
        // A run reaching the last group is closed here, since the loop only closes a run on a
        // non-zero group.
        if(tmp_zero>=0) {
            int tmp_len = num.length-tmp_zero;
            if(tmp_len>len) {
                zero = tmp_zero;
                len = tmp_len;
            }
        }
        // Even a single zero group is compressed; only an address with no zero group is printed in
        // full.
        if(len<1)
            return toString(num,0);
        // len now marks the end of the run; e.g. 2001:db8:0:0:1:0:0:0 picks the run at 5 of length
        // 3 over the one at 2, giving "2001:db8:0:0:1::", and an all-zero address gives "::".
        len += zero;
        for(int i=zero;i<len;i++)
            num[i] = null;
        StringBuilder buf = new StringBuilder(toString(num,0));
        buf=buf.append("::").append(toString(num,len));
        return buf.toString();
    }

    /*
     * @param ip 複製元IPアドレス
     */
    private IPv6(IP ip) {
        super(ip);
    }

    /**
     * The copy constructor clones the byte array, so IP.mask can zero bytes without touching this
     * address.
     */
    IP getReplica() {
        return new IPv6(this);
    }

    /**
     * コンストラクタ。
     *
     * @param ip IPv6表現文字列
     */
    public IPv6(String ip) throws IPFormatException {
        // The whole text is trimmed before splitting, so surrounding blanks do not reach the group
        // checks.
        super(parse(ip.trim()));
    }
}
