/**
 * Holds public, non-final static texts: a help list mapping number keys and up/down keys to reader
 * actions, the application title, and an about message.
 */
public final class AppStrings
{
    public static String helpText = "[提示]\n"
                       + "0:页面设置\n"
                       + "1:阅读提醒\n"
                       + "2,4,上键:上翻页\n"
                       + "3:书签列表\n"
                       + "5:新建标签\n"
                       + "6,8,下键:下翻页\n"
                       + "7:快速翻页\n"
                       + "9:内容搜索\n";
    public static String appName = "手机电子书阅读器";
    public static String aboutText = "\n做最好的电子书下载网站！\n设计者:sampleauthor\nQQ:10000000\n";
}
