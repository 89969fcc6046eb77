/*
 * Launch screen that immediately opens MainActivity and closes itself. It also holds two integrity
 * helpers: one reports whether any of three named packages is installed, and one compares the
 * app's first signing certificate with an embedded value and ends the process if they differ.
 * Debuggable builds skip the certificate check.
 */
package com.ixredex.mypersonalchatbot;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    /**
     * Returns true as soon as any of the three listed packages is found, checked in the order
     * written.
     */
    private boolean hasPatcherInstalled() {
        if (isPackageInstalled("com.dimonvideo.luckypatcher")) return true;
        else if (isPackageInstalled("com.chelpus.lackypatch")) return true;
        else if (isPackageInstalled("com.android.vending.billing.InAppBillingService.LACK"))
            return true;
        return false;
    }

    /**
     * The process is killed when the first signing certificate differs from the embedded string or
     * when the app's own package cannot be found.
     */
    public void checkAppIntegrity(Context context) {


        try {
            // Bit value 2 is ApplicationInfo.FLAG_DEBUGGABLE, so a debuggable build returns before
            // any signature is read.
            if ((context.getApplicationContext().getApplicationInfo().flags &= 2) != 0) return;
            @SuppressLint("PackageManagerGetSignatures") Signature[] signature = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            // Only the first certificate in the array is compared, as a character string.
            if (!signature[0].toCharsString().equals("308202ef308201d7a00302010202047834bc24300d06092a864886f70d01010b05003027310b3009060355040613025255311830160603550403130f536572676579204e65737465726f763020170d3137303830353135313035365a180f32323638303630353135313035365a3027310b3009060355040613025255311830160603550403130f536572676579204e65737465726f7630820122300d06092a864886f70d01010105000382010f003082010a0282010100b0c1851ecaf5e0b29adde096e666e95c14c986ea05e19c47e5d33261af70326b69554fe48a9a39ae01c6eb274fa7c04dca1a28cad040b5224dea7347f5719d2a510ec2f879b816b002f4dc4c339a6440a1a8d2ac664ff1ce022a0475f7a85aea81198e20fb13f5a698134dd951269d2a63acf84585f5691947861ea68e82e3d0647e88346c2b72cb9b0687d01b2b35416b3916d9b004d7fcae9453c28c00c73e2fc78c12f1e0eaa52470ffbd5e916cc613fac3847e24f797ae3f61d5d044d9713ad04006451a8206d994720ee2ffcb7cec2332b8eb55abe018cfbbb0181bbeac8d159a942ee365345595f571141bdac070d5eac80a5bf46b6ded42c424f245dd0203010001a321301f301d0603551d0e0416041452ef02cbf47f0f6c3151ebb4e0c2e987047702af300d06092a864886f70d01010b050003820101009c39361c6859a7054c75fc832b695a8d3f28b47ae8ab01af9f9db5e1725fcf7c3b495371cdc4fc9fdf500a752bd9cd7dcca23768a5f1cd720c4034942eab5fe7edc992548025ca85ab48f0dcf0c57f3a8c6bb989374a6fb162ab7953825e2508caa73307c648641224f85d4d1405703169c31f3bb551682db597dc48022a9419a6d02bcca74df788ed2800968c77bc93573614981a7dc12ac96d4f448dc6d18ba6e0e63802988e2fa446d1e1ee3f37cd30b1325434c0f776767c9fdfbe4de367431eb1718a332c816229df93f7832c7e1968199bea8abb9ada27b26fbc410f2909a1d033697f0e516dd43295c5f1b79a1f25d2606bdcdf0d969e8f59aa3b0b1f"))
                android.os.Process.killProcess(android.os.Process.myPid());

        } catch (PackageManager.NameNotFoundException e) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // MainActivity is started first and this screen then finishes, so Back does not return
        // here.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();

    }

    /**
     * Any exception from the lookup, including the package not existing, counts as not installed.
     */
    private boolean isPackageInstalled(String packagename) {
        ApplicationInfo app;
        try {
            app = getPackageManager().getApplicationInfo(packagename, 0);
        } catch (Exception e) {
            return false;
        }
        return app != null;
    }
}
