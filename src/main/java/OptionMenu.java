/**
 * Menu labels. MAIN_MENU is the main menu, in the order of its cases in the title screen's key
 * handler: 0 new game, 1 load, 2 help, 3 about, 4 more games, 5 volume, 6 exit. The cursor wraps
 * over MAIN_MENU.length. SETTINGS_MENU[0] is the prefix of the music switch line ("…开"/"…关").
 */
public final class OptionMenu {
    static String[] MAIN_MENU = {"新游戏", "读取游戏", "游戏帮助", "关于", "更多游戏", "音量设置", "退出游戏"};
    static String[] SETTINGS_MENU = {"音乐："};
}
