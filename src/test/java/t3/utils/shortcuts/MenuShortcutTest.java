/*
 * Tests how actions, key strokes and menu items fit together. The first test binds the save action
 * to a pop-up menu item, installs the shell's key handling and sends synthetic KeyDown events. An
 * enabled item runs once and the event's doit is cleared; a disabled one does not run and doit
 * stays true, so the key goes on. The second test loads a keymap holding only changes into the
 * settings and checks the action's strokes. It then loads an empty map and expects the default DEL
 * back.
 */
package t3.utils.shortcuts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import t3.utils.actions.KeyStroke;
import t3.utils.gui.AcceleratorMenuItem;
import t3.utils.keymap.KeymapManager;
import t3.utils.settings.AppSettings;

class MenuShortcutTest {

    @TempDir
    static Path home;

    @BeforeAll
    static void useTempHome() {
        System.setProperty("user.home", home.toString());
    }

    private static Event key(int keyCode, int stateMask) {
        Event event = new Event();
        event.keyCode = keyCode;
        event.stateMask = stateMask;
        return event;
    }

    @Test
    void shortcutShownOnMenuItemRunsIt() {
        Shell shell = new Shell(Display.getDefault());
        try {
            AcceleratorMenuItem save = new AcceleratorMenuItem(new Menu(shell, SWT.POP_UP), SWT.PUSH);
            save.setText("Save");
            AtomicInteger runs = new AtomicInteger();
            save.addListener(SWT.Selection, e -> runs.incrementAndGet());
            ShortcutRegistry registry = new ShortcutRegistry();
            ShortcutHints.bindShortcut(save, Action2.MAIN_MENU_FILE_SAVE_FILE, registry);
            ShortcutBinder.bind(shell, registry);

            // The accelerator carries MOD1 and an uppercase S, while the event pressed below uses
            // lowercase 's', so the binder has to match the two.
            assertEquals(SWT.MOD1 | 'S', save.getAccelerator());
            assertEquals("Ctrl+S", Action2.MAIN_MENU_FILE_SAVE_FILE.formatFirstKeyCombination());

            Event press = key('s', SWT.MOD1);
            shell.notifyListeners(SWT.KeyDown, press);
            assertEquals(1, runs.get());
            assertFalse(press.doit);

            save.setEnabled(false);
            Event disabled = key('s', SWT.MOD1);
            shell.notifyListeners(SWT.KeyDown, disabled);
            assertEquals(1, runs.get());
            assertTrue(disabled.doit);
        } finally {
            shell.dispose();
        }
    }

    @Test
    void keymapKeepsOnlyChangesAndFollowsTheSettings() {
        KeymapManager keymap = new KeymapManager();
        keymap.clearShortcuts(Action2.GENERAL_REMOVE_ITEM);
        keymap.addShortcut(Action2.MAIN_MENU_FILE_SAVE_FILE, KeyStroke.parse("M1+M2+K"));
        Map<String, String> changes = keymap.toMap();
        // Only the two changed actions are kept: the cleared remove action and the save action
        // with an extra stroke. Defaults are left out.
        assertEquals(2, changes.size());

        AppSettings.getInstance().getKeymapSettings().load(changes);
        try {
            assertTrue(Action2.GENERAL_REMOVE_ITEM.getKeyStrokes().isEmpty());
            // The added M1+M2+K comes after the default M1+S, so adding a stroke keeps the
            // existing one.
            assertEquals(List.of(KeyStroke.parse("M1+S"), KeyStroke.parse("M1+M2+K")),
                    Action2.MAIN_MENU_FILE_SAVE_FILE.getKeyStrokes());
            assertTrue(Action2.MAIN_MENU_FILE_SAVE_FILE.matches('k', SWT.MOD1 | SWT.MOD2));
        } finally {
            // Loading an empty map restores the defaults for later tests, which the singleton's
            // DEL for the remove action then confirms.
            AppSettings.getInstance().getKeymapSettings().load(Map.of());
        }
        assertEquals(List.of(KeyStroke.parse("DEL")), KeymapManager.getInstance().getShortcuts(Action2.GENERAL_REMOVE_ITEM));
    }
}
