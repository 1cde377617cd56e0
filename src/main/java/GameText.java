/**
 * tips[0] is the hint that EquipmentScreen shows on its quest tab, wrapped at 80 px.
 */
public final class GameText {
    static String[] tips = {"按5键查看任务详情，完成任务可到委托人处领取奖励。"};
}
