/*
 * Stand-in of the game's start, for running a mod where the game is not at hand. It loads a mod
 * folder as the game does: the jars named in mod_info.json in their own class loader, the mod
 * plugin's onApplicationLoad, and the EveryFrameCombatPlugins listed in data/config/settings.json.
 * It then reads commands on standard input that switch screens, add and edit text fields and run
 * frames in real time. It draws nothing; the game log goes to starsector.log in the working
 * folder, and standard output carries only the answers to the commands.
 */
package com.fs.starfarer;

import com.fs.starfarer.api.BaseModPlugin;
import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.GameState;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.listeners.CampaignUIRenderingListener;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameCombatPlugin;
import com.fs.starfarer.api.combat.ViewportAPI;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.ui.UIComponentAPI;
import com.fs.starfarer.campaign.CampaignState;
import com.fs.starfarer.campaign.CampaignUI;
import com.fs.starfarer.campaign.Sector;
import com.fs.starfarer.combat.CombatState;
import com.fs.starfarer.title.TitleState;
import com.fs.starfarer.ui.CustomPanel;
import com.fs.starfarer.ui.Panel;
import com.fs.starfarer.ui.TextField;
import com.fs.state.AppDriver;
import com.fs.state.AppState;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 游戏启动替身：按游戏的方式加载模组目录，再从标准输入读命令驱动画面与帧。
 * 用法：java -cp <替身jar及其库> com.fs.starfarer.StandInGame <模组目录>
 */
public class StandInGame {
    private static final Logger LOG = Logger.getLogger(StandInGame.class);
    private static final long FRAME_MS = 16L;
    /**
     * Every frame hands plugins this empty list, so they never see keyboard or mouse events,
     * unlike the game, which passes the events of that frame.
     */
    private static final List<InputEventAPI> NO_EVENTS = Collections.emptyList();
    /**
     * Plugins get this engine, and every frame gets the viewport below, each with no state behind
     * it, in place of the game's running engine and viewport.
     */
    private static final CombatEngineAPI ENGINE = new CombatEngineAPI() {};
    private static final ViewportAPI VIEWPORT = new ViewportAPI() {};

    /** 一个画面：状态对象、放输入框的面板、输入框与每帧插件。 */
    private static final class Screen {
        final AppState state;
        final Panel fieldHost;
        final List<TextField> fields = new ArrayList<>();
        final List<EveryFrameCombatPlugin> plugins = new ArrayList<>();

        Screen(AppState state, Panel fieldHost) {
            this.state = state;
            this.fieldHost = fieldHost;
        }
    }

    private final PrintStream out;
    private final BaseModPlugin modPlugin;
    private final List<Class<?>> combatPluginClasses = new ArrayList<>();
    private final Map<GameState, Screen> screens = new EnumMap<>(GameState.class);
    private final StandInSettings settings = new StandInSettings();
    private Sector sector;
    private GameState current;

    /** 加载模组并进入标题画面。 */
    public StandInGame(File modDir, PrintStream out) throws Exception {
        this.out = out;
        Global.setSettings(settings);
        JSONObject info = readJson(new File(modDir, "mod_info.json"));
        JSONArray jars = info.getJSONArray("jars");
        URL[] urls = new URL[jars.length()];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = new File(modDir, jars.getString(i)).getAbsoluteFile().toURI().toURL();
        }
        ClassLoader loader = new URLClassLoader(urls, ClassLoader.getSystemClassLoader());
        LOG.info("Loading mod " + info.getString("id") + " " + info.optString("version"));
        modPlugin = (BaseModPlugin) loader.loadClass(info.getString("modPlugin"))
                .getDeclaredConstructor().newInstance();
        modPlugin.onApplicationLoad();

        File settingsFile = new File(modDir, "data/config/settings.json");
        JSONObject plugins = settingsFile.isFile() ? readJson(settingsFile).optJSONObject("plugins") : null;
        if (plugins != null) {
            for (Iterator<String> ids = plugins.keys(); ids.hasNext(); ) {
                Class<?> c = loader.loadClass(plugins.getString(ids.next()));
                if (EveryFrameCombatPlugin.class.isAssignableFrom(c)) combatPluginClasses.add(c);
            }
        }
        switchTo(GameState.TITLE);
    }

    private static JSONObject readJson(File f) throws IOException {
        return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    /** 切换画面；首次进入时建画面：战役建星区并调 onGameLoad，其余画面建插件并 init。 */
    private void switchTo(GameState state) throws Exception {
        Screen screen = screens.get(state);
        boolean first = screen == null;
        if (first) {
            screen = newScreen(state);
            screens.put(state, screen);
        }
        current = state;
        Global.setCurrentState(state);
        AppDriver.getInstance().setCurrentState(screen.state);
        if (!first) return;
        if (state == GameState.CAMPAIGN) {
            Global.setSector(sector);
            modPlugin.onGameLoad(false);
        } else {
            for (Class<?> c : combatPluginClasses) {
                EveryFrameCombatPlugin p = (EveryFrameCombatPlugin) c.getDeclaredConstructor().newInstance();
                p.init(ENGINE);
                screen.plugins.add(p);
            }
        }
    }

    private Screen newScreen(GameState state) {
        float w = settings.getScreenWidth(), h = settings.getScreenHeight();
        if (state == GameState.TITLE) {
            TitleState title = new TitleState(w, h);
            return new Screen(title, title.getScreenPanel());
        }
        if (state == GameState.COMBAT) {
            CombatState combat = new CombatState(w, h);
            return new Screen(combat, combat.getScreenPanel());
        }
        CampaignState campaign = new CampaignState(w, h);
        Panel dialog = new Panel(460f, 240f, 1000f, 600f);
        campaign.getScreenPanel().addComponent(dialog);
        sector = new Sector(new CampaignUI(dialog, out));
        return new Screen(campaign, dialog);
    }

    /** 执行一行命令；未知命令或坏数字只打印一行错误。 */
    public void command(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        Screen screen = screens.get(current);
        try {
            switch (words[0]) {
                case "":
                    return;
                case "title":
                case "campaign":
                case "combat":
                    switchTo(GameState.valueOf(words[0].toUpperCase()));
                    out.println("screen: " + words[0]);
                    return;
                case "field": {
                    String[] a = line.trim().split("\\s+", 6);
                    TextField f = new TextField(number(a, 1), number(a, 2), number(a, 3), number(a, 4),
                            a.length > 5 ? a[5] : "");
                    screen.fieldHost.addComponent(f);
                    screen.fields.add(f);
                    out.println("field " + screen.fields.size() + " added");
                    return;
                }
                case "focus": {
                    TextField f = field(screen, words);
                    for (TextField other : screen.fields) other.setFocus(other == f);
                    out.println("field " + words[1] + " focused");
                    return;
                }
                case "type": {
                    String[] a = line.trim().split("\\s+", 3);
                    field(screen, words).setText(a.length > 2 ? a[2] : "");
                    out.println("field " + words[1] + " typed");
                    return;
                }
                case "frames": {
                    int n = count(words);
                    for (int i = 0; i < n; i++) {
                        if (i > 0) Thread.sleep(FRAME_MS);
                        // Each frame advances by a fixed 0.016 seconds whatever the sleep took,
                        // while the game passes the time that actually passed.
                        frame(screen, FRAME_MS / 1000f);
                    }
                    out.println(n + " frames run");
                    return;
                }
                case "show":
                    show(screen);
                    return;
                default:
                    out.println("error: unknown command: " + words[0]);
            }
        } catch (NumberFormatException e) {
            out.println("error: bad number: " + e.getMessage());
        }
    }

    private static float number(String[] words, int i) {
        if (i >= words.length) throw new NumberFormatException("missing after " + words[0]);
        try {
            return Float.parseFloat(words[i]);
        } catch (NumberFormatException e) {
            throw new NumberFormatException(words[i]);
        }
    }

    /** 第二个词须为非负整数。 */
    private static int count(String[] words) {
        float f = number(words, 1);
        if (f < 0 || f != (int) f) throw new NumberFormatException(words[1]);
        return (int) f;
    }

    private static TextField field(Screen screen, String[] words) {
        int n = count(words);
        if (n < 1 || n > screen.fields.size()) throw new NumberFormatException("no field " + words[1]);
        return screen.fields.get(n - 1);
    }

    private void frame(Screen screen, float amount) {
        if (current == GameState.CAMPAIGN) {
            for (EveryFrameScript s : sector.getScripts()) s.advance(amount);
            for (Object l : sector.getListeners()) {
                if (!(l instanceof CampaignUIRenderingListener)) continue;
                CampaignUIRenderingListener r = (CampaignUIRenderingListener) l;
                r.renderInUICoordsBelowUI(VIEWPORT);
                r.renderInUICoordsAboveUIBelowTooltips(VIEWPORT);
                r.renderInUICoordsAboveUIAndTooltips(VIEWPORT);
            }
        } else {
            for (EveryFrameCombatPlugin p : screen.plugins) {
                p.advance(amount, NO_EVENTS);
                p.renderInUICoords(VIEWPORT);
            }
        }
        for (UIComponentAPI c : screen.state.getScreenPanel().getChildrenCopy()) {
            if (!(c instanceof CustomPanel)) continue;
            ((CustomPanel) c).getPlugin().advance(amount);
            ((CustomPanel) c).getPlugin().render(1f);
        }
    }

    private void show(Screen screen) {
        for (int i = 0; i < screen.fields.size(); i++) {
            TextField f = screen.fields.get(i);
            out.println("field " + (i + 1) + ": text=\"" + f.getText() + "\" focus="
                    + (f.hasFocus() ? "yes" : "no") + " ctrl+v=" + (f.isHandleCtrlV() ? "on" : "off"));
        }
        out.println("children:" + classNames(screen.state.getScreenPanel().getChildrenCopy()));
        if (current == GameState.CAMPAIGN) {
            out.println("scripts:" + classNames(sector.getScripts()));
            out.println("listeners:" + classNames(sector.getListeners()));
        }
    }

    private static String classNames(List<?> objects) {
        StringBuilder b = new StringBuilder();
        for (Object o : objects) b.append(' ').append(o.getClass().getName());
        return b.toString();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java -cp <stand-in jar and libraries> "
                    + StandInGame.class.getName() + " <mod folder>");
            System.exit(2);
        }
        FileAppender log = new FileAppender();
        log.setFile("starsector.log");
        log.setAppend(false);
        log.setEncoding("UTF-8");
        log.setLayout(new PatternLayout("%d{HH:mm:ss,SSS} %-5p [%t] %c - %m%n"));
        log.activateOptions();
        Logger.getRootLogger().addAppender(log);
        Logger.getRootLogger().setLevel(Level.INFO);

        PrintStream out = new PrintStream(System.out, true, "UTF-8");
        StandInGame game = new StandInGame(new File(args[0]), out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) game.command(line);
    }
}
