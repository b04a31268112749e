/*
 * Robolectric tests of the firmware upgrade as a user drives it. setUp clears BLManager's upgrade
 * flag and gives the server version 1.2.4 and a 3000-byte file. openUpgradeScreen walks from the
 * main screen through the menu to UpgradeActivity and waits for its version labels. Each test then
 * taps start and waits on the dialog text, the ids the headphone received, a toast or an alert.
 * The host, server, headphone and upgrade fields are shared by the helpers, so the screen must be
 * opened before text, upgradeDialog or completes run.
 */
package com.midetor.essley_zen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.midetor.essley_zen.activity.UpgradeActivity;
import com.midetor.spplibrary.BLManager;
import com.midetor.stubs.ApiServer;
import com.midetor.stubs.AppHost;
import com.midetor.stubs.Headphone;
import com.midetor.stubs.ShadowConnectedAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The firmware upgrade from UpgradeActivity, reached through the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowConnectedAdapter.class)
public class UpgradeTest {
    private final AppHost host = new AppHost();
    /**
     * setUp reassigns firmwareVersion and firmware before every test, so the values tests give
     * them (1.2.3, null, an empty array) do not carry into the next test.
     */
    private final ApiServer server = AppHost.server();
    private Headphone headphone;
    private Activity upgrade;

    @Before
    public void setUp() {
        // The app's singletons outlive a test here, as a process would not.
        BLManager.getInstance().enableUpgrade(false);
        server.firmwareVersion = "1.2.4";
        // Bytes are i * 7 cut to a byte (byte 40 is 280 - 256 = 24), so content varies with offset
        // and a lost, repeated or shifted packet changes what the headphone installs, which
        // completes compares byte for byte.
        server.firmware = new byte[3000];
        for (int i = 0; i < server.firmware.length; i++) {
            server.firmware[i] = (byte) (i * 7);
        }
    }

    private void openUpgradeScreen() throws Exception {
        // Sets the headphone field that later checks read received ids, version and installed file
        // from.
        headphone = StartTest.startToMainScreen(host);
        shadowOf(host.screen()).clickMenuItem(R.id.menu_upgrade);
        upgrade = host.next();
        // Fails at once if the menu item opened any screen other than UpgradeActivity.
        assertTrue(upgrade instanceof UpgradeActivity);
        // Both labels must be non-empty before this returns, since tests assert on their text
        // right after.
        AppHost.waitFor(() -> text(R.id.showNextOtaVersion).length() > 0 && text(R.id.showOtaVersion).length() > 0);
    }

    private String text(int id) {
        return ((TextView) upgrade.findViewById(id)).getText().toString();
    }

    private DialogFragment upgradeDialog() {
        // findFragmentByTag gives null until a fragment with this tag has been added, which
        // upgradeDialogText checks for.
        return (DialogFragment) ((FragmentActivity) upgrade).getSupportFragmentManager().findFragmentByTag("固件升级");
    }

    /** The texts of the upgrade dialog while it shows. */
    private String upgradeDialogText() {
        DialogFragment dialog = upgradeDialog();
        // Gives an empty string rather than throwing while the fragment or its dialog is missing
        // or not showing, so waitFor conditions using contains stay false until the dialog is up.
        return dialog == null || dialog.getDialog() == null || !dialog.getDialog().isShowing() ? "" : AppHost.describe(upgrade);
    }

    @Test
    public void newFirmwareIsDownloadedAndUpgradedThroughTheHeadphonesReboot() throws Exception {
        openUpgradeScreen();
        // The current version comes from the headphone (headphoneVersionOfZerosShowsAs00 changes
        // it), the latest from the server's 1.2.4, and a higher server version makes the status
        // read as a new version found.
        assertEquals("当前版本：V 1.2.3", text(R.id.showOtaVersion));
        assertEquals("最新版本：V 1.2.4", text(R.id.showNextOtaVersion));
        assertEquals("发现新版本", text(R.id.versionStatus));

        upgrade.findViewById(R.id.startUpgrade).performClick();
        AppHost.waitFor(() -> upgradeDialogText().contains("100.0%"));
        // The headphone reboots into the file once the transfer is confirmed, and the app links again.
        AppHost.waitFor(() -> !headphone.device.isConnected() && BLManager.getInstance().getStatus() != 2);
        // The flag is still set after the reboot and relink, so the exchange goes on past the
        // reconnection; completes then requires it cleared.
        assertTrue(BLManager.getInstance().isUpgrading());
        completes();
    }

    /** The completion dialog shows, and the headphone holds exactly the file. */
    private void completes() throws InterruptedException {
        // Waits for a dialog whose view holds R.id.ivcomplete, which marks the completion dialog.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.ivcomplete) != null);
        // assertArrayEquals also fails on a different length, so a short or padded install fails
        // here.
        assertArrayEquals(server.firmware, headphone.installed);
        assertFalse(BLManager.getInstance().isUpgrading());
        // assertSame means the upgrade screen is still the current one, neither closed nor
        // replaced.
        assertSame(upgrade, host.screen());
    }

    private long dataPackets() {
        // Counts every received id equal to 0x0642, repeats included, so the count only grows as
        // more such packets arrive.
        return headphone.received.stream().filter(id -> id == 0x0642).count();
    }

    @Test
    public void linkDroppedMidTransferReturnsAndTheUpgradeGoesOn() throws Exception {
        openUpgradeScreen();
        upgrade.findViewById(R.id.startUpgrade).performClick();
        // Six such packets mean the transfer is under way when restart(1000) drops the link;
        // completes then requires the whole file despite the drop.
        AppHost.waitFor(() -> dataPackets() >= 6);
        headphone.restart(1000);
        completes();
    }

    @Test
    public void warningsAcceptedGoOnToCompletion() throws Exception {
        openUpgradeScreen();
        // The test accepts no warning itself: it only requires that, with part of a file already
        // held and the battery reported low, the upgrade still reaches completion.
        headphone.holdPartOf(new byte[800]);
        headphone.batteryLow = true;
        upgrade.findViewById(R.id.startUpgrade).performClick();
        completes();
    }

    @Test
    public void sameVersionNeedsNoUpgrade() throws Exception {
        // With the server on the headphone's own version the status says the version is current
        // and the start button is hidden.
        server.firmwareVersion = "1.2.3";
        openUpgradeScreen();
        AppHost.waitFor(() -> text(R.id.versionStatus).equals("当前已是新版本"));
        assertEquals(View.GONE, upgrade.findViewById(R.id.startUpgrade).getVisibility());
    }

    @Test
    public void headphoneVersionOfZerosShowsAs00() throws Exception {
        headphone = StartTest.startToMainScreen(host);
        // Set after reaching the main screen but before the menu tap, so the upgrade screen gets
        // the three zero bytes, shown as "V 00".
        headphone.version = new byte[3];
        shadowOf(host.screen()).clickMenuItem(R.id.menu_upgrade);
        upgrade = host.next();
        AppHost.waitFor(() -> text(R.id.showOtaVersion).length() > 0);
        assertEquals("当前版本：V 00", text(R.id.showOtaVersion));
    }

    @Test
    public void failedDownloadShowsTheNetworkToast() throws Exception {
        // With no file on the server the download fails, which must end in the network toast.
        server.firmware = null;
        openUpgradeScreen();
        upgrade.findViewById(R.id.startUpgrade).performClick();
        AppHost.waitFor(() -> "网络异常，请检查网络状态".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void unreadableFileGivesTheFileErrorDialog() throws Exception {
        // An empty file must give the alert titled 文件错误 and leave BLManager not upgrading.
        server.firmware = new byte[0];
        openUpgradeScreen();
        upgrade.findViewById(R.id.startUpgrade).performClick();
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "文件错误".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertFalse(BLManager.getInstance().isUpgrading());
    }

    @Test
    public void headphoneErrorShowsInTheDialogAndAbortEndsTheExchange() throws Exception {
        openUpgradeScreen();
        // Set before start so the headphone answers with error 0x30; the dialog must show it, then
        // the app must send 0x0641 and clear its upgrading flag.
        headphone.errorCode = 0x30;
        upgrade.findViewById(R.id.startUpgrade).performClick();
        AppHost.waitFor(() -> upgradeDialogText().contains("设备异常 errorCode5"));
        AppHost.waitFor(() -> headphone.received.contains(0x0641));
        assertFalse(BLManager.getInstance().isUpgrading());

    }

    @Test
    public void abortWhenTheNextBlockIsAskedForStopsTheExchange() throws Exception {
        openUpgradeScreen();
        upgrade.findViewById(R.id.startUpgrade).performClick();
        // Sync, start, start data and the first block's four packets: the headphone asks for the next.
        AppHost.waitFor(() -> dataPackets() >= 7);
        Thread.sleep(100);
        // The abort button is in the dialog's own view, so it is looked up there and not in the
        // activity.
        upgradeDialog().getDialog().findViewById(R.id.upgradeAbort).performClick();
        AppHost.waitFor(() -> headphone.received.contains(0x0641));
        // The count is taken once 0x0641 arrives and must be unchanged 1.5 s later: no 0x0642
        // follows the abort, the link stays up and nothing is installed.
        long sent = dataPackets();
        Thread.sleep(1500);
        AppHost.waitFor(() -> true);
        assertEquals(sent, dataPackets());
        assertTrue(headphone.device.isConnected());
        assertNull(headphone.installed);

        // A second start after the abort must run to completion, so the abort leaves the app ready
        // for a new upgrade.
        upgrade.findViewById(R.id.startUpgrade).performClick();
        completes();
    }
}
