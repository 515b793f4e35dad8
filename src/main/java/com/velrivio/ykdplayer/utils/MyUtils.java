/*
 * Static helpers that format bytes and subnet masks, cache date formats per thread, and read
 * network facts (DNS, gateway, IPv4 address and mask, IP mode, MAC) from getprop, sysfs,
 * NetworkInterface, WifiManager or ConnectivityManager. They also report storage sizes through
 * StatFs, drive HDMI and the screen through shell commands, and load url/duration items from JSON
 * files in a folder. The JSON path runs readUrlJsonItemsFromDir, then readUrlJsonItems, then
 * readFile2String, and isNameInVideoListJson builds on it. Wi-Fi IP mode changes go through the
 * private reflection helpers getEnumValue, callMethod, newInstance, getField and setField before
 * WifiManager updates and saves. Shared state is the per-thread format cache and the last click id
 * and time used by isFastDoubleClick.
 */
package com.velrivio.ykdplayer.utils;

import ZtlApi.TextBuilder;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.RegexUtils;
import com.blankj.utilcode.util.ShellUtils;
import com.blankj.utilcode.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import logging.Logger;

import org.json.JSONObject;

public class MyUtils {

    /**
     * Each thread gets its own pattern-to-formatter map because SimpleDateFormat keeps mutable
     * state and is not safe to share across threads; initialValue supplies an empty HashMap the
     * first time a thread calls get().
     */
    private static final ThreadLocal<Map<String, SimpleDateFormat>> SDF_THREAD_LOCAL = new ThreadLocal<Map<String, SimpleDateFormat>>() {
        @Override
        public Map<String, SimpleDateFormat> initialValue() {
            return new HashMap<>();
        }
    };

    /**
     * 将byte 数组转换为 十六进制字符串
     *
     * @param buf 字节数组
     * @return string 十六进制字符串
     */
    public static String byte2hex(byte[] buf) {
        // Builds the result by repeated concatenation, one pass per byte; an empty array returns
        // the initial empty string.
        String result = "";
        String hex;
        for (byte aBuf : buf) {
            // Masking with 0xFF first turns the signed byte into 0..255, so (byte)0xF0 becomes
            // "f0" instead of the sign-extended "fffffff0".
            hex = Integer.toHexString(aBuf & 0xFF);
            // Single-digit values get a leading "0" so every byte takes two characters; 0x0A gives
            // "a" and then "0a".
            if (hex.length() == 1) {
                hex = TextBuilder.concat("0", hex);
            }
            result = TextBuilder.concat(result, " ", hex);
        }
        return result;
    }
    /**
     * Converts a network prefix length into a dotted IPv4 mask; getIpAddrMaskForInterfaces and
     * getSubnetMask pass it InterfaceAddress prefix lengths.
     */
    public static String calcMaskByPrefixLength(int length) {
        // Shifting all ones left leaves `length` leading one bits; for 24 this gives 0xFFFFFF00.
        int mask = 0xffffffff << (32 - length);
        int partsNum = 4;
        int bitsOfPart = 8;
        int[] maskParts = new int[partsNum];
        for (int i = 0; i < maskParts.length; i++) {
            // Part i takes bits 8*i to 8*i+7 counted from the low end, and the & 0xff drops the
            // sign bits that the arithmetic >> copies in from a negative mask.
            int value = (mask >> (i * bitsOfPart)) & 0xff;

            // The lowest byte is stored last so maskParts reads most significant first: for 24,
            // i=0 puts 0 into maskParts[3] and i=1..3 put 255 into maskParts[2..0], giving
            // {255,255,255,0}.
            maskParts[partsNum - 1 - i] = value;
        }

        // The first part is written alone and the loop adds each later part after a "." argument,
        // giving text such as 255.255.255.0.
        String result = TextBuilder.of("").append(maskParts[0]).toString();
        for (int i = 1; i < maskParts.length; i++) {
            result = TextBuilder.of(result, ".").append(maskParts[i]).toString();
        }
        return result;
    }


    /**
     * Reflectively invokes a method on the object; parameterTypes holds fully qualified class
     * names (nested classes with "$", as Class.forName expects), and parameterValues must match
     * them in count and order.
     */
    private static void callMethod(Object object, String methodName, String[] parameterTypes, Object[] parameterValues)
            throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class<?>[] parameterTypeClasss = new Class[parameterTypes.length];
        for (int i = 0; i < parameterTypes.length; ++i) {
            parameterTypeClasss[i] = Class.forName(parameterTypes[i]);
        }
        Class<?> clazz = object.getClass();
        // getDeclaredMethod does not search superclasses and the method is not made accessible, so
        // it must be declared on the exact runtime class and be accessible from here.
        Method method = clazz.getDeclaredMethod(methodName, parameterTypeClasss);
        method.invoke(object, parameterValues);
    }

    /*
     * 关闭hdmi
     * */
    public static void closeHdmi() {
        try {
            // Writes 0 to the HDMI enable node through a root shell (the true flag of
            // ShellUtils.execCmd); any exception is printed and swallowed, so the caller is not
            // told of a failure.
            ShellUtils.execCmd("echo 0 >/sys/class/display/HDMI/enable", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Id of the control last passed to isFastDoubleClick; one value for the whole app, so a click
     * on another id resets tracking.
     */
    private static int commomId = 1;
    /**
     * Time in milliseconds of the last click isFastDoubleClick let through, or of the last id
     * change.
     */
    private static long lastClickTime;

    /**
     * 线程安全的SimpleDateFormat
     *
     * @param pattern
     * @return
     */
    public static SimpleDateFormat getCustomFormatData(String pattern) {
        // Looks the pattern up in the current thread's cache and creates the formatter on first
        // use; later calls from that thread get the same instance, so changing its time zone or
        // leniency changes it for every user of that pattern on the thread.
        Map<String, SimpleDateFormat> sdfMap = SDF_THREAD_LOCAL.get();
        SimpleDateFormat simpleDateFormat = sdfMap.get(pattern);
        if (simpleDateFormat == null) {
            // Built with the default locale at creation time; later locale changes do not affect
            // an already cached instance.
            simpleDateFormat = new SimpleDateFormat(pattern);
            sdfMap.put(pattern, simpleDateFormat);
        }
        return simpleDateFormat;
    }

    /**
     * Immutable record of one JSON entry: its url, the name of the JSON file it came from, and a
     * play duration in seconds.
     */
    public static final class UrlJsonItem {
        private final String url;
        private final String jsonFileName;
        private final int durationSec;

        public UrlJsonItem(String url, String jsonFileName, int durationSec) {
            this.url = url;
            this.jsonFileName = jsonFileName;
            // Negative durations are clamped, so -5 is stored as 0; 0 is also what a missing
            // duration_sec produces.
            this.durationSec = Math.max(0, durationSec);
        }

        public String getUrl() {
            return url;
        }

        public String getJsonFileName() {
            return jsonFileName;
        }

        public int getDurationSec() {
            return durationSec;
        }
    }

    /**
     * 当前网络中的dns地址，一般为路由器的地址
     *
     * @return 当前网络中的dns地址
     */
    public static String getDns(Context context) {
        // Prefers DNS servers from system properties and falls back to ConnectivityManager only
        // when getprop yielded none.
        String[] dns = getDnsFromCommand();
        if (dns == null || dns.length == 0) {
            dns = getDnsFromConnectionManager(context);
        }
        StringBuffer dnsBuff = new StringBuffer();
        // Only the first server is returned; with none found from either source the result is the
        // empty string.
        if (dns != null && dns.length > 0) {
            dnsBuff.append(dns[0]);
        }
        return dnsBuff.toString();
    }

    /**
     * 获取DNS服务器的地址
     */
    public static String getDnsAddressByWifi() {
        // Uses the application context from Utils.getApp(), so no Context argument is needed.
        WifiManager wifiManager = (WifiManager) Utils.getApp().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return "";
        }
        @SuppressLint("WifiManagerPotentialLeak")
        DhcpInfo info = wifiManager.getDhcpInfo();
        // dns1 is an int address as DhcpInfo stores it; Formatter.formatIpAddress turns it into
        // dotted form, and a value of 0 gives 0.0.0.0.
        return Formatter.formatIpAddress(info.dns1);
    }

    private static String[] getDnsFromCommand() {
        List<String> servers = new LinkedList<>();
        try {
            Process process = Runtime.getRuntime().exec("getprop");
            InputStream inputStream = process.getInputStream();
            LineNumberReader lnr = new LineNumberReader(new InputStreamReader(inputStream));
            String line;
            while ((line = lnr.readLine()) != null) {
                // Lines without the "]: [" separator, such as continuation lines of multi-line
                // values, are skipped.
                int split = line.indexOf("]: [");
                if (split == -1) {
                    continue;
                }
                // substring(1, split) drops the leading "[", and the value skips the four
                // separator characters and the trailing "]", so the example yields name net.dns1
                // and value 192.168.1.1.
                String property = line.substring(1, split);
                String value = line.substring(split + 4, line.length() - 1);
                // Only names ending in .dns or .dns1 to .dns4 are kept, under any prefix.
                if (!property.endsWith(".dns")
                        && !property.endsWith(".dns1")
                        && !property.endsWith(".dns2")
                        && !property.endsWith(".dns3")
                        && !property.endsWith(".dns4")) {
                    continue;
                }
                // A literal address is only parsed, while another value may trigger a host lookup;
                // an exception here ends the whole loop through the outer catch, keeping the
                // servers found so far.
                InetAddress ip = InetAddress.getByName(value);
                if (ip == null) {
                    continue;
                }
                String ipAddress = ip.getHostAddress();
                if (ipAddress == null || ipAddress.length() == 0) {
                    continue;
                }
                servers.add(ipAddress);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns an empty array, never null, so getDns's length check decides whether to fall
        // back.
        return servers.isEmpty()
                ? new String[0]
                : servers.toArray(new String[]{});
    }

    /**
     * Collects DNS servers from every network of the same type as the active one, in
     * getAllNetworks order and possibly with duplicates; each early return hands back an empty
     * array.
     */
    private static String[] getDnsFromConnectionManager(Context context) {
        List<String> servers = new LinkedList<>();
        if (context == null) return servers.toArray(new String[]{});
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return servers.toArray(new String[]{});
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork == null) return servers.toArray(new String[]{});
        for (Network net : connectivityManager.getAllNetworks()) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(net);
            if (networkInfo == null
                    || networkInfo.getType() != activeNetwork.getType()) {
                continue;
            }
            for (InetAddress dns : connectivityManager.getLinkProperties(net).getDnsServers()) {
                servers.add(dns.getHostAddress());
            }
        }
        return servers.isEmpty()
                ? new String[0]
                : servers.toArray(new String[]{});
    }

    /**
     * Looks up an enum constant by class name and constant name; Enum.valueOf throws
     * IllegalArgumentException if that constant does not exist, and the raw cast avoids naming the
     * enum type at compile time.
     */
    private static Object getEnumValue(String clazz, String value) throws ClassNotFoundException {
        return Enum.valueOf((Class<Enum>) Class.forName(clazz), value);
    }

    /**
     * eth0网卡ip模式
     *
     * @return
     */
    public static int getEth0UseDhcpOrStaticIp(Context context) {
        // A null context reports mode 0.
        if (context == null) {
            return 0;
        }
        int ipModel = 0;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getDhcpServerAddress exists only from Android 11 (API R); on older versions this method
        // always returns 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // A null DHCP server address in the active network's link properties is taken as
            // static and reported as 1; otherwise 0.
            if (connectivityManager.getLinkProperties(connectivityManager.getActiveNetwork()).getDhcpServerAddress() == null) {
                ipModel = 1;
            }
        }
        Logger.d("getIpMode:" + ipModel);
        return ipModel;
    }


    /**
     * 根据DHCP租约时间判断IP模式
     * 返回值 "静态" 或 "DHCP"
     */
    public static String getEthGotIpMode(Context context) {
        // The lease is read from WifiManager's DhcpInfo, not from an Ethernet interface.
        String model = "DHCP";
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        @SuppressLint("WifiManagerPotentialLeak")
        DhcpInfo info = wifi.getDhcpInfo();
        int temp = info.leaseDuration;

        // 租约时间为0时是静态IP模式
        if (temp == 0) {
            model = "静态";
        }
        return model;
    }

    /**
     * 通过读取系统文件来获取MAC地址
     */
    public static String getEthMac() {
        // Returns the first line of eth0's sysfs address file as read; a missing or unreadable
        // file gives "", and an empty file gives null because readLine returns null at end of
        // stream.
        String macAddress = "";

        // try-with-resources closes the reader on both the success and the failure path.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream("/sys/class/net/eth0/address")))){
            macAddress = br.readLine();
            Logger.d("Ethernet MAC Address: " + macAddress);
        } catch (Exception e) {
            macAddress = "";
        }
        return macAddress;
    }

    /**
     * 以太网ip模式，固定返回0
     *
     * @return
     */
    public static int getEthUseDhcpOrStaticIp(Context context) {
        return 0;
    }

    /**
     * Reads a field declared directly on the object's runtime class, without a superclass search
     * or an accessibility change, and casts it; a value of another type throws ClassCastException,
     * while null passes through.
     */
    private static <T> T getField(Object object, String fieldName, Class<T> type)
            throws IllegalAccessException, NoSuchFieldException {
        Class<?> clazz = object.getClass();
        Field field = clazz.getDeclaredField(fieldName);
        Object o = field.get(object);
        return type.cast(o);
    }

    /**
     * 根据文件目录地址获得文件集合
     *
     * @param dirName
     * @return
     */
    public static List<File> getFileListByDirName(String dirName) {
        // Listing is delegated to FileUtils.listFilesInDir and sorted by file name with a
        // Chinese-locale Collator, so names follow that locale's collation rather than raw char
        // codes.
        return FileUtils.listFilesInDir(dirName, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return Collator.getInstance(Locale.CHINA).compare(o1.getName(), o2.getName());
            }
        });
    }

    /**
     * 获取网关的IP地址
     *
     * @param aContext
     * @return
     */
    public static String getGateWay(Context aContext) {

        // routes stays null below Android 6 (API M), so the method returns "" there.
        List<RouteInfo> routes = null;
        InetAddress ipAddress = null;
        String ipString = "";
        try {
            // Any exception in this block is caught below, and the gateway found so far, or "", is
            // returned.
            ConnectivityManager cManager = (ConnectivityManager) aContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                LinkProperties lProp = cManager.getLinkProperties(cManager.getActiveNetwork());
                routes = lProp.getRoutes();
            }

            if (routes != null && !routes.isEmpty()) {
                // Every route is checked and later matches overwrite earlier ones, so the result
                // is the gateway of the last route whose address passes RegexUtils.isIP.
                for (int i = 0; i < routes.size(); i++) {
                    ipAddress = routes.get(i).getGateway();
                    if (RegexUtils.isIP(ipAddress.getHostAddress())) {
                        ipString = ipAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ipString;
    }

    /**
     * 获取指定网卡的IPv4地址
     *
     * @return String
     */
    public static String getIpAddrForInterfaces(String InterfacesName) {
        // Returns the first IPv4 address of an up interface whose display name equals the
        // argument, or "error" when none matches or enumeration throws; a null name throws inside
        // the try and also ends in "error".
        try {
            for (Enumeration<NetworkInterface> mEnumeration = NetworkInterface.getNetworkInterfaces(); mEnumeration.hasMoreElements(); ) {
                NetworkInterface intf = mEnumeration.nextElement();
                // Down interfaces are skipped even when their name matches.
                if (intf.isUp() && InterfacesName.equals(intf.getDisplayName())) {
                    for (Enumeration<InetAddress> enumIPAddr = intf.getInetAddresses(); enumIPAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIPAddr.nextElement();
                        if (inetAddress instanceof Inet4Address) {
                            return inetAddress.getHostAddress();
                        } else if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "error";
    }

    public static String getIpAddrMaskForInterfaces(String InterfacesName) {
        String maskAdd = "";
        try {
            //获取手机所有网卡设备
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                if (intf.isUp() && InterfacesName != null && InterfacesName.equals(intf.getDisplayName())) {
                    for (InterfaceAddress interfaceAddress : intf.getInterfaceAddresses()) {
                        InetAddress address = interfaceAddress.getAddress();
                        if (address instanceof Inet4Address) {
                            // Only SocketException is caught, so other runtime exceptions reach
                            // the caller.
                            int maskLength = interfaceAddress.getNetworkPrefixLength();
                            maskAdd = calcMaskByPrefixLength(maskLength);
                            return maskAdd;
                        }
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return "error";
    }

    /**
     * 获取本地视频时长
     *
     * @param filePath
     * @return
     */
    public static int getLocalVideoDuration(String filePath) {
        // Returns 0 when the file cannot be opened or has no duration key (parseInt of null throws
        // and is caught), so 0 doubles as the failure value.
        int duration = 0;
        try {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(filePath);
            //以毫秒为单位返回视频的时长
            duration = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            Logger.d("getLocalVideoDuration:" + filePath);
        }
        return duration;
    }

    private static long getRomAvailableSize() {
        // Bytes on the data partition that apps may use: available block count times block size,
        // both long; 1,000,000 blocks of 4096 bytes give 4,096,000,000, which would overflow an
        // int.
        File file = Environment.getDataDirectory();
        StatFs statFs = new StatFs(file.getPath());
        // 获取单个数据块的大小(byte)
        long blockSize = statFs.getBlockSizeLong();
        // 空闲的数据块的数量
        long blocks = statFs.getAvailableBlocksLong();
        // 返回字节大小值
        return blocks * blockSize;
    }

    public static long getRomTotalSize() {
        // Total size of the data partition in bytes, counting every block whether free or not.
        File file = Environment.getDataDirectory();
        StatFs statFs = new StatFs(file.getPath());
        // 获取单个数据块的大小(byte)
        long blockSize = statFs.getBlockSizeLong();
        // 获取所有数据块数
        long blocks = statFs.getBlockCountLong();
        return blocks * blockSize;
    }


    public static long getSDTotalSize() {
        // Total size of the primary external storage volume in bytes, computed the same way as
        // getRomTotalSize.
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long blockCount = stat.getBlockCountLong();
        return blockSize * blockCount;
    }

    /**
     * 获取SD卡可用空间
     * * @return
     */
    public static long getSdAvailableSize() {
        // getAvailableBlocksLong counts only blocks usable by apps, so blocks reserved for root
        // are not included.
        File path = Environment.getExternalStorageDirectory();
        StatFs statFs = new StatFs(path.getPath());
        // 获取单个数据块的大小(byte)
        long blockSize = statFs.getBlockSizeLong();
        // 空闲的数据块的数量
        long blocks = statFs.getAvailableBlocksLong();
        // 返回字节大小值
        return blocks * blockSize;
    }


    /**
     * 获取ethernet接口子网掩码
     *
     * @return
     */
    public static String getSubnetMask() {
        String maskAdd = "";
        try {
            //获取手机所有网卡设备
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                if (intf.isUp() && "eth0".equals(intf.getDisplayName())) {
                    for (InterfaceAddress interfaceAddress : intf.getInterfaceAddresses()) {
                        InetAddress address = interfaceAddress.getAddress();
                        if (address instanceof Inet4Address) {
                            int maskLength = interfaceAddress.getNetworkPrefixLength();
                            maskAdd = calcMaskByPrefixLength(maskLength);
                            return maskAdd;
                        }
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return "0.0.0.0";
    }

    /*
     * 查找真实根目录
     * */
    public static String getUSBRealRootDirectory(String root) {
        // Returns the first non-empty subdirectory whose absolute path contains "udisk"; failing
        // that, the root path itself if it has any entries, or "" if it has none or cannot be
        // listed.
        File file_ = new File(root);
        File[] files_ = file_.listFiles();
        String retultStr = "";
        if (files_ == null) {
            return retultStr;
        }
        for (File f_ : files_) {
            if (f_.isDirectory() && f_.list().length > 0) {
                // The check is on the full path, so when root itself contains "udisk" its first
                // non-empty subdirectory matches: root /mnt/udisk with child /mnt/udisk/a gives
                // /mnt/udisk/a.
                if (f_.getAbsolutePath().contains("udisk")) {
                    retultStr = f_.getAbsolutePath();
                    break;
                }
            }
            // Reached for every child that is not a match, resetting the fallback to the root path
            // before the next child is tried.
            retultStr = file_.getAbsolutePath();
        }
        return retultStr;
    }

    /**
     * 获取当前WiFi的IP模式
     * 返回值 0：DHCP  1：静态
     *
     * @param context
     * @return
     */
    public static String getWifiGotIpMode(Context context) {
        // Reads the Wi-Fi lease from DhcpInfo; the initial "1" is always replaced by one of the
        // two branches below.
        String model = "1";
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        @SuppressLint("WifiManagerPotentialLeak")
        DhcpInfo info = wifi.getDhcpInfo();
        int temp = info.leaseDuration;

        // 租约时间为0时是静态IP模式
        if (temp == 0) {
            model = "1";
        } else {
            model = "0";
        }
        return model;
    }

    /**
     * 获取CPU序列号
     *
     * @return CPU序列号
     * 读取失败为null
     */
    public static String getZtlCpuId() {
        // Scans /proc/cpuinfo for the first line containing "Serial"; no such line, a read error
        // or a missing file gives null.
        String str = "", strCPU = null;
        BufferedReader br;
        if (new File("/proc/cpuinfo").exists()) {
            try {
                File file = new File("/proc/cpuinfo");
                br = new BufferedReader(new FileReader(file));
                while ((str = br.readLine()) != null) {
                    if (str.contains("Serial")) {
                        showLog(str.length() + str);
                        // Skips the colon and the space after it, so "Serial : 0123" gives "0123";
                        // a line without a colon gives indexOf -1, so the text from index 1 is
                        // returned.
                        strCPU = str.substring((str.indexOf(":") + 2));
                        showLog(strCPU);
                        break;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return strCPU;
        } else {
            showLog("/proc/cpuinfo not found!");
        }
        return null;
    }

    /**
     * 判断是否连续快速点击
     *
     * @return
     */
    public static boolean isFastDoubleClick(int thisId) {
        // Reports whether a click on thisId comes within 500 ms of the last accepted click on the
        // same id. For one id, clicks at 0, 300 and 600 ms return false, true, false: the 300 ms
        // click does not move lastClickTime, so 600 is measured from 0.
        boolean flag = true;
        long currentTime = System.currentTimeMillis();
        if (MyUtils.commomId == thisId) {
            long timeD = currentTime - lastClickTime;
            //500毫秒内按钮无效,这样可以控制快速点击，自己调整频率
            if (0 < timeD && timeD < 500) {
                flag = true;
            } else {
                flag = false;
                //超过500ms则认为不是双击
                lastClickTime = currentTime;
            }
        } else {
            // Switching to another id is never reported as fast; it becomes the tracked id and
            // restarts the timer.
            lastClickTime = currentTime;
            MyUtils.commomId = thisId;
            flag = false;
        }
        return flag;
    }

    /**
     * 判断HDMI是否插入
     *
     * @return true为已插入
     */
    public static boolean isHdmiConn() {
        boolean result = false;
        // Runs cat without root; true only when the captured output equals "1", so a read that
        // yields no output gives false.
        result = "1".equals(ShellUtils.execCmd("cat /sys/class/display/HDMI/connect", false).successMsg);
        return result;
    }

    /**
     * 检查目录内是否已存在同名 JSON 配置文件
     */
    public static boolean isNameInVideoListJson(String rootDir, String fileName) {
        // A null directory or a null or blank name gives false; the name is trimmed before
        // comparing.
        if (rootDir == null || fileName == null) return false;
        fileName = fileName.trim();
        if (fileName.isEmpty()) return false;
        // Rescans and parses every JSON file in the directory on each call.
        List<UrlJsonItem> items = readUrlJsonItemsFromDir(new File(rootDir));
        for (UrlJsonItem it : items) {
            if (it == null) continue;
            // Matches the full file name including its .json extension, case-sensitively; only
            // files whose JSON has a non-empty url count, since readUrlJsonItems returns nothing
            // for the others.
            String n = it.getJsonFileName() != null ? it.getJsonFileName().trim() : "";
            if (fileName.equals(n)) return true;
        }
        return false;
    }

    /**
     * 静音是否打开
     *
     * @param mAudioManager
     * @return
     */
    public static boolean isStreamMute(AudioManager mAudioManager) {
        boolean isStreamMute = false;
        try {
            // Calls AudioManager.isStreamMute(int) through reflection for the music stream; if the
            // lookup or call fails, the error is printed and false is returned.
            Method method = AudioManager.class.getMethod("isStreamMute", int.class);
            isStreamMute = (Boolean) method.invoke(mAudioManager, AudioManager.STREAM_MUSIC);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException  e) {
            System.out.println(e);
        }
        return isStreamMute;
    }

    private static Object newInstance(String name) throws ClassNotFoundException,
            IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        // Creates an instance through a public no-argument constructor.
        return newInstance(name, new Class<?>[]{}, new Object[]{});
    }

    private static Object newInstance(String name,
                                      Class<?>[] parameterTypes, Object[] parameterValues)
            throws ClassNotFoundException, IllegalAccessException,
            InstantiationException, NoSuchMethodException, InvocationTargetException {
        Class<?> clazz = Class.forName(name);
        // getConstructor finds only public constructors whose parameter types match exactly; an
        // exception thrown by the constructor itself arrives wrapped in InvocationTargetException.
        Constructor<?> constructor = clazz.getConstructor(parameterTypes);
        return constructor.newInstance(parameterValues);
    }


    /*
     * 打开hdmi
     * */
    public static void openHdmi() {
        try {
            // Writes 1 to the HDMI enable node that closeHdmi sets to 0, through a root shell,
            // with failures printed and swallowed.
            ShellUtils.execCmd("echo 1 >/sys/class/display/HDMI/enable", true);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String readFile2String(File file) {
        // Reads a whole regular file as UTF-8 text; a null, missing or non-regular file, or any
        // read error (which is logged), gives null.
        if (file == null || !file.exists() || !file.isFile()) return null;
        try {
            // The file length is only a capacity hint, capped at 1 MiB; longer files are still
            // read completely as the builder grows.
            StringBuilder sb = new StringBuilder((int) Math.min(file.length(), 1024 * 1024));
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            char[] buf = new char[4096];
            int n;
            // Reads in 4096-char chunks until read returns -1 at end of file.
            while ((n = br.read(buf)) != -1) {
                sb.append(buf, 0, n);
            }
            br.close();
            return sb.toString();
        } catch (Exception e) {
            TextBuilder.log(e, TextBuilder.of("readFile2String error: "));
            return null;
        }
    }

    /**
     * 读取 JSON 文件中的 url 与时长
     *
     * @return url 列表（可能为空）
     */
    public static List<UrlJsonItem> readUrlJsonItems(File jsonFile) {
        // Yields at most one item per file: the trimmed "url" and "duration_sec". For {"url":" a
        // ","duration_sec":-5} the item has url "a" and duration 0 after the constructor's clamp;
        // a blank url, unparsable JSON or any other throwable gives an empty list.
        List<UrlJsonItem> out = new ArrayList<>();
        if (jsonFile == null || !jsonFile.exists() || !jsonFile.isFile()) return out;
        try {
            String s = readFile2String(jsonFile);
            if (s == null || s.isEmpty()) return out;
            JSONObject obj = new JSONObject(s);
            String url = obj.optString("url", "").trim();
            if (url.isEmpty()) {
                return out;
            }
            // The item records the file's own name, which isNameInVideoListJson matches against.
            String jsonFileName = jsonFile.getName();
            if (jsonFileName == null || jsonFileName.trim().isEmpty()) {
                return out;
            }
            int duration = 0;
            try {
                // optInt gives 0 when the key is missing or not convertible to an int; the inner
                // catch keeps a failure here from dropping the url.
                duration = obj.optInt("duration_sec", 0);
            } catch (Throwable ignored) {
            }
            out.add(new UrlJsonItem(url, jsonFileName.trim(), duration));
        } catch (Throwable e) {
            Logger.d(TextBuilder.of("readUrlJsonItems error: ").append(e.getMessage()).toString());
        }
        return out;
    }

    public static List<UrlJsonItem> readUrlJsonItemsFromDir(File dir) {
        // Reads only the directory's top level: regular files whose names do not start with "."
        // and whose extension is json in any case; order follows listFiles, which is unsorted, and
        // a throwable from one file skips only that file.
        List<UrlJsonItem> all = new ArrayList<>();
        if (dir == null || !dir.isDirectory()) return all;
        File[] list = dir.listFiles();
        if (list == null || list.length == 0) return all;
        for (File f : list) {
            if (f == null) continue;
            try {
                if (!f.isFile()) continue;
                String n = f.getName();
                if (n == null || n.startsWith(".")) continue;
                String ext = FileUtils.getFileExtension(f);
                if (ext == null || !"json".equalsIgnoreCase(ext.trim())) continue;
                all.addAll(readUrlJsonItems(f));
            } catch (Throwable ignored) {
            }
        }
        return all;
    }

    /**
     * 替换最后一次出现的子串
     */
    public static String replaceLast(String string, String toReplace, String replacement) {
        // Only the final occurrence is replaced: replaceLast("a.b.c", ".", "-") gives "a.b-c"; if
        // toReplace does not occur, the input is returned unchanged.
        int pos = string.lastIndexOf(toReplace);
        if (pos > -1) {
            StringBuilder sb = new StringBuilder(string);
            sb.replace(pos, pos + toReplace.length(), replacement);
            return sb.toString();
        }
        return string;
    }

    /*
     * 屏幕熄屏
     * */
    public static void screenOff() {
        // Sends the power key event (keycode 26) as root; the key toggles the display, so the
        // resulting state depends on the current one.
        ShellUtils.execCmd("input keyevent 26", true);
    }

    /*
     * 屏幕点亮
     * */
    public static void screenOn() {
        // Sends the same power key event as screenOff, so the screen turns on only if it was off.
        ShellUtils.execCmd("input keyevent 26", true);
    }

    /**
     * Assigns a field declared on the object's runtime class without changing accessibility; used
     * to fill the StaticIpConfiguration built in setStaticIpConfiguration.
     */
    private static void setField(Object object, String fieldName, Object fieldValue)
            throws IllegalAccessException, NoSuchFieldException {
        Class<?> clazz = object.getClass();
        Field field = clazz.getDeclaredField(fieldName);
        field.set(object, fieldValue);
    }

    public static void setStaticIpConfiguration(WifiManager manager, WifiConfiguration config,
                                                InetAddress ipAddress, int prefixLength, InetAddress gateway,
                                                InetAddress[] dns)
            throws ClassNotFoundException, IllegalAccessException,
            InstantiationException, NoSuchFieldException,
            NoSuchMethodException, InvocationTargetException {
        // Steps run in order: mark config STATIC, build a StaticIpConfiguration with its address
        // (a LinkAddress from ipAddress and prefixLength), gateway and DNS list, attach it to
        // config, then update and save through WifiManager. Framework types are reached by name,
        // so a missing class, member or constant surfaces as one of the declared exceptions.
        Object ipAssignment = getEnumValue("android.net.IpConfiguration$IpAssignment", "STATIC");

        callMethod(config, "setIpAssignment", new String[]{"android.net.IpConfiguration$IpAssignment"}, new Object[]{ipAssignment});

        Object staticIpConfiguration = newInstance("android.net.StaticIpConfiguration");

        Object linkAddress = newInstance("android.net.LinkAddress",
                new Class<?>[]{InetAddress.class, int.class},
                new Object[]{ipAddress, prefixLength});

        setField(staticIpConfiguration, "ipAddress", linkAddress);
        setField(staticIpConfiguration, "gateway", gateway);
        // getField hands back the object's own list, so clear and add change the configuration
        // directly: earlier DNS entries are removed and dns is copied in order.
        ArrayList<Object> dnsServers = getField(staticIpConfiguration, "dnsServers", ArrayList.class);
        dnsServers.clear();
        for (int i = 0; i < dns.length; i++) {
            dnsServers.add(dns[i]);
        }
        callMethod(config, "setStaticIpConfiguration", new String[]{"android.net.StaticIpConfiguration"}, new Object[]{staticIpConfiguration});
        manager.updateNetwork(config);
        manager.saveConfiguration();
    }

    /**
     * Wi-Fi动态IP模式
     */
    public static void setWifiDhcpModel(WifiManager manager, WifiConfiguration config)
            throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Switches config's IpAssignment to DHCP through the same reflective helpers, then updates
        // and saves the network.
        Object ipAssignment = MyUtils.getEnumValue("android.net.IpConfiguration$IpAssignment", "DHCP");
        MyUtils.callMethod(config, "setIpAssignment", new String[]{"android.net.IpConfiguration$IpAssignment"}, new Object[]{ipAssignment});
        manager.updateNetwork(config);
        manager.saveConfiguration();
    }


    /**
     * Empty body, so every message passed here, including those from getZtlCpuId, is discarded.
     */
    public static void showLog(String msg) {
    }

    /**
     * $method  转换字符字节
     * $param   bytedata 字节数组
     * $param   num 字节数组的长度
     */
    public static String toCharString(byte[] bytedata, int num) {
        String charStr = "";
        if (bytedata != null) {
            for (int i = 0; i < num; i++) {
                charStr = TextBuilder.of(charStr, "").append((char) bytedata[i]).toString();
            }
        }
        return charStr;
    }

    /*
     * 唤醒操作service
     * */
    public static void ztlAwake() {
        // Sends cmd=awake in an explicit startService Intent to a helper service in another
        // package, using the application context from Utils.getApp().
        Intent i = new Intent().setComponent(new ComponentName("com.ztl.helper", "com.ztl.helper.ZTLHelperService")).putExtra("cmd", "awake");
        Utils.getApp().startService(i);
    }

    /*
     * 关闭操作service
     * */
    public static void ztlSleep() {
        // Same explicit Intent as ztlAwake, carrying cmd=sleep.
        Intent i = new Intent().setComponent(new ComponentName("com.ztl.helper", "com.ztl.helper.ZTLHelperService")).putExtra("cmd", "sleep");
        Utils.getApp().startService(i);
    }
}
