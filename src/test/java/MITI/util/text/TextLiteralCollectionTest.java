/*
 * Checks that TextLiteral texts are looked up per locale and category in YAML files under
 * conf/literals of the MIMB home, fall back to defaults, and are reloaded when files change while
 * watching is started. setUp writes three files for the collection named Test: fr and fr_CA in
 * message, and en in ui. tearDown stops watching, clears the thread's locale and removes the home
 * property.
 */
package MITI.util.text;

import static org.junit.Assert.*;

import MITI.util.config.MimbConfiguration;
import MITI.util.config.MitiLocale;
import MITI.util.file.FileUtil;
import MITI.util.log.LogEvent;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TextLiteralCollectionTest {

    /**
     * Literals whose defaults apply when no file supplies a text. SIGNED refers to other literals
     * with the ${Collection.KEY} form.
     */
    static class TestLiterals extends TextLiteralCollection {
        TestLiterals() {
            super("Test");
        }
        final TextLiteral GREETING = new TextLiteral("GREETING", "Hello {0}");
        final TextLiteral FAREWELL = new TextLiteral("FAREWELL", "Bye");
        final TextLiteral SIGNED = new TextLiteral("SIGNED", "${Test.FAREWELL}, ${Missing.X}");
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File literals;

    private void write(String path, String yaml) {
        File file = new File(literals, path);
        file.getParentFile().mkdirs();
        FileUtil.writeContent(file, yaml, FileUtil.UTF8);
    }

    @Before
    public void setUp() {
        System.setProperty(MimbConfiguration.MIMB_HOME, tmp.getRoot().getPath());
        literals = new File(tmp.getRoot(), "conf/literals");
        write("fr/message/Test.yaml", "GREETING: 'Bonjour {0}'\n");
        write("fr_CA/message/Test.yaml", "FAREWELL: Bye-bye\n");
        // UNKNOWN matches no literal and must be ignored rather than break the load.
        write("en/ui/Test.yaml", "FAREWELL: Goodbye\nUNKNOWN: ignored\n");
    }

    @After
    public void tearDown() {
        TextLiteralCollection.stop();
        MitiLocale.clear();
        System.clearProperty(MimbConfiguration.MIMB_HOME);
    }

    @Test
    public void textsFollowTheLocale() {
        TestLiterals texts = new TestLiterals();
        MitiLocale.setLocale("fr_CA");
        // fr_CA takes GREETING from the fr file and FAREWELL from its own file.
        assertEquals("Bonjour {0}", texts.GREETING.getText());
        assertEquals("Bye-bye", texts.FAREWELL.getText());
        MitiLocale.setLocale("de");
        // de has no file, so GREETING falls back to its default and FAREWELL to the en file.
        assertEquals("Hello {0}", texts.GREETING.getText());
        assertEquals("Goodbye", texts.FAREWELL.getText());
        // A reference to a known literal is expanded, while one to an unknown collection stays as
        // written.
        assertEquals("Goodbye, ${Missing.X}", texts.SIGNED.getText());
        assertSame(texts.GREETING, TextLiteralCollection.getLiteral("Test", "GREETING"));

        MitiLocale.setLocale("fr");
        MessageLiteral message = new MessageLiteral("MSG-1", texts.GREETING, MessageLiteral.MessageLevel.WARNING);
        // An argument fills {0}; with no argument the placeholder is left as is.
        assertEquals("Bonjour Ann", message.getMessage("Ann"));
        assertEquals("Bonjour {0}", message.getMessage());
        LogEvent event = message.generateLogEvent(new IllegalStateException("boom"), "$1");
        // $1 is inserted literally, not read as a reference to a replacement group.
        assertEquals("Bonjour $1", event.getText());
        assertEquals("MSG-1", event.getCode());
        assertEquals(MessageLiteral.WARNING, event.getLevel());
        assertTrue(event.getStackTrace().contains("boom"));
    }

    @Test
    public void editedFilesAreReloadedWhileStarted() throws Exception {
        TestLiterals texts = new TestLiterals();
        MitiLocale.setLocale("fr");
        assertEquals("Bonjour {0}", texts.GREETING.getText());
        // start begins watching the files. The loop waits up to ten seconds for the rewritten text
        // to be picked up.
        TextLiteralCollection.start();
        write("fr/message/Test.yaml", "GREETING: 'Salut tout le monde {0}'\n");
        for (int i = 0; i < 100 && !texts.GREETING.getText().startsWith("Salut"); i++) {
            Thread.sleep(100);
        }
        assertEquals("Salut tout le monde {0}", texts.GREETING.getText());

        TextLiteralCollection.stop();
        // The pool counts as terminated just before its worker thread has ended.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Every watcher thread must end within two seconds of stop.
            if (thread.getName().startsWith("FilesWatcher")) {
                thread.join(2000);
                assertFalse(thread.getName(), thread.isAlive());
            }
        }
    }
}
