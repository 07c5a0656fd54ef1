package jp.co.velbemex.android.eclear.screen;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * QRコード読み取りをキャプチャーする
 */
public class CaptureActivityAnyOrientation extends CaptureActivity {
}
