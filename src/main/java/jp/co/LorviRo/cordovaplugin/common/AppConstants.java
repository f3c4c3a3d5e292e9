package jp.co.LorviRo.cordovaplugin.common;

/**
 * プロジェクト共通定数を提供するインタフェースです。
 */
public interface AppConstants {
    /**
     * プッシュ通知許可の状態を表すキー名称です。
     */
    String KEY_CAN_PUSH_NOTIFICATION = "can_push_notification";

    /**
     * 位置情報送信許可の状態を表すキー名称です。
     */
    String KEY_CAN_SEND_LOCATION = "can_send_location";
}
