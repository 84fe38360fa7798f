/*
 * Sets up Chinese text input when the application loads and again on each game load. On
 * application load it first makes JNA reachable from the system class loader. It then starts a
 * daemon thread that keeps the IME capture hooked and passes each captured string to the clipboard
 * injector. On each game load it registers an InputCoordinator for per-frame scans, and a
 * candidate overlay, as campaign listeners.
 */
package org.dravenia.ChineseInputFix;

import com.fs.starfarer.api.BaseModPlugin;
import com.fs.starfarer.api.Global;

import org.dravenia.ChineseInputFix.ime.win.GameUiCandidateOverlay;
import org.dravenia.ChineseInputFix.ime.win.ImeCapture;
import org.dravenia.ChineseInputFix.ime.win.SysImeInjector;
import org.dravenia.ChineseInputFix.util.Log;

public class ChineseInputFixModPlugin extends BaseModPlugin {
    public static final String VERSION = "2.2";

    @Override
    public void onApplicationLoad() throws Exception {
        super.onApplicationLoad();
        // Runs before the service thread starts; JnaBootstrap logs its own failures and never
        // throws here.
        JnaBootstrap.ensureJnaOnClasspath();
        Log.info("中文输入修复 v" + VERSION + " 已加载");

        // 启动持久后台线程：处理IME线程采集的输入注入
        startImeService();
    }

    /**
     * 启动一个持久的后台守护线程，每 50ms 处理一次。
     */
    private void startImeService() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Only an interrupt during the sleep ends this loop; any Throwable from hooking or
                // injecting is swallowed, so a failing init is retried every 50 ms.
                while (true) {
                    try {
                        // 保障 IME 已安装
                        if (!ImeCapture.isHooked()) {
                            ImeCapture.init();
                        }
                        // 取采集结果并注入
                        String text;
                        // Drains every queued result in one pass before sleeping, so several
                        // captured strings are all injected within a single cycle.
                        while ((text = ImeCapture.pollResult()) != null) {
                            SysImeInjector.injectViaClipboard(text);
                        }
                    } catch (Throwable e) {
                        // 静默容错
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }, "CIF-IME-Service");
        // Daemon, so this endless loop does not keep the JVM alive at exit.
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void onGameLoad(boolean newGame) {
        super.onGameLoad(newGame);
        try {
            // With no sector loaded, nothing is registered for this game.
            if (Global.getSector() == null) return;

            // 输入协调器：同时作为每帧脚本与战役输入监听器
            InputCoordinator coordinator = new InputCoordinator();
            // Registered as transient, with true as the listeners' transient flag, so these
            // objects are created again on every game load rather than stored in the save.
            Global.getSector().addTransientScript(coordinator);
            Global.getSector().getListenerManager().addListener(coordinator, true);

            // 注册候选栏战役监听器
            Global.getSector().getListenerManager().addListener(new GameUiCandidateOverlay(), true);

            Log.info("输入协调器与候选栏战役监听已注册");
        } catch (Throwable t) {
            Log.error("输入协调器/候选栏注册失败", t);
        }
    }
}
