/*
 * Holds named groups of translatable texts. Each subclass instance registers itself by prefix in a
 * static map, and each TextLiteral registers in its group with a default text. Translations are
 * read lazily from conf/literals/<language>/<app>/<prefix>.yaml the first time a language is asked
 * for. A file watcher reloads the languages already read when their files change. Lookup falls
 * back from the locale to its language, then to English, then to the default, and then expands
 * ${group.literal} macros from other groups.
 */
package MITI.util.text;

import MITI.util.config.MimbConfiguration;
import MITI.util.config.MitiLocale;
import MITI.util.file.FilesWatcher;
import MITI.util.file.YamlFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class TextLiteralCollection implements Comparable<TextLiteralCollection> {

    public class TextLiteral {
        private String id;
        /**
         * Maps a language key to its translation, with the default text kept under the empty key.
         */
        private ConcurrentHashMap<String,String> texts = new ConcurrentHashMap<String,String>(64, 0.9f, 1);

        public TextLiteral(String id, String text) {
            this.id = id;
            texts.put("", text);
            // Registers in the enclosing group's literals map, so a later literal with the same id
            // replaces the earlier one there.
            literals.put(this.id, this);
        }

        public String getId() {
            return id;
        }

        public String getText() {
            return getText(MitiLocale.getLocale());
        }

        public String getText(MitiLocale locale) {
            // For a locale with a country and language "fr", the full locale id is tried, then
            // "fr", then "en", then the default text. A locale with no country skips the language
            // step, and an "en" locale skips the English step.
            String text = getText(locale.getId());
            if (text == null) {
                if (!locale.getCountry().isEmpty())
                    text = getText(locale.getLanguage());
                if (text == null && !"en".equals(locale.getLanguage()))
                    text = getText("en");
                if (text == null)
                    text = texts.getOrDefault("", id);
            }
            return replaceMacros(text, locale);
        }


        private String getText(String language) {
            if (!language.isEmpty() && !hasLanguage(language))
                loadLanguage(language, false);
            return texts.get(language);
        }
    }

    /**
     * Matches ${group.literal} with exactly one dot and no braces or dots in either part.
     */
    private static final Pattern PARAMETER = Pattern.compile("\\$\\{([^\\}\\.]+)\\.([^\\}\\.]+)\\}");

    private String replaceMacros(String text, MitiLocale locale) {
        Matcher parameter = PARAMETER.matcher(text);
        if (parameter.find()) {
            StringBuffer result = new StringBuffer();
            do {
                String collection = parameter.group(1);
                String literal = parameter.group(2);
                TextLiteral textLiteral = getLiteral(collection, literal);
                if (textLiteral == null) {
                    try {
                        // When the group is not registered yet, a class named after it is
                        // initialized and the lookup is repeated. Any failure leaves the literal
                        // unresolved.
                        Class.forName("MITI.literals."+collection+"Literals", true, getClass().getClassLoader());
                        textLiteral = getLiteral(collection, literal);
                    } catch (Exception e) {}
                }
                // Replacing with empty text and then appending directly keeps any '$' or '\' in
                // the inserted text from being read as group references.
                parameter.appendReplacement(result, "");
                // The found literal is resolved for the same locale, so its own macros expand too.
                // An unknown macro stays in the output as written.
                result.append(textLiteral != null ? textLiteral.getText(locale) : "${"+collection+'.'+literal+"}");
            } while (parameter.find());
            parameter.appendTail(result);
            return result.toString();
        }
        return text;
    }

    private static ConcurrentHashMap<String,TextLiteralCollection> textLiteralsCollections = new ConcurrentHashMap<String,TextLiteralCollection>(8, 0.9f, 1);
    private String name;
    private Set<String> languages = new HashSet<String>();
    private Map<String,TextLiteral> literals = new HashMap<String,TextLiteral>();


    protected TextLiteralCollection(String prefix) {
        this.name = prefix;
        // The default text counts as a language that is already known.
        languages.add("");
        textLiteralsCollections.put(prefix, this);
    }

    public int compareTo(TextLiteralCollection other) {
        return name.compareTo(other.name);
    }

    private boolean hasLanguage(String language) {
        return languages.contains(language);
    }

    private static File getLiteralsLocation() {
        File mimbHome = MimbConfiguration.getMimbHome();
        return mimbHome != null ? new File(mimbHome, "conf/literals") : null;
     }


    public static Collection<String> getAvailableLanguages() {
        ArrayList<String> result = new ArrayList<String>();
        File folder = getLiteralsLocation();
        // listFiles returns null for a missing folder, so having no home or no literals folder
        // yields an empty list.
        File[] langs = folder != null ? folder.listFiles() : null;
        if (langs != null)
            for (File lang : langs)
                if (lang.isDirectory())
                   result.add(lang.getName());
        return result;
    }
    private void loadLanguage(String language, boolean reload) {
        synchronized(this) {
            // Under the group's lock, a language is read only once unless reload forces it. It is
            // marked as loaded even when its folder is missing, so the disk is not checked again.
            if (!languages.contains(language) || reload) {
                File folder = new File(getLiteralsLocation(), language);
                if (folder.isDirectory()) {
                    for (String dir : APPS) {
                        // Each app subfolder may hold a file for this group. A key found in
                        // several of them keeps the value from the last one read, in APPS order.
                        File file = new File(new File(folder, dir), this.name+".yaml");
                        if (file.isFile()) {
                            loadFile(file);
                        }
                    }
                }
                languages.add(language);
            }
        }
    }

    private static final String[] APPS = {"bridge", "message", "model", "profile", "ui"};

    private void loadFile(File file) {
        synchronized (this) {
            String language = file.getParentFile().getParentFile().getName();
            Map<String,String> texts = YamlFile.load(file);
            if (texts != null)
                for (Map.Entry<String,String> text : texts.entrySet()) {
                    TextLiteral t = this.literals.get(text.getKey());
                    // Keys with no matching literal in this group are ignored. Texts are only
                    // added or replaced, never removed.
                    if (t != null)
                        t.texts.put(language, text.getValue());
                }
        }
    }

    public static TextLiteral getLiteral(String group, String literal) {
        TextLiteralCollection result = textLiteralsCollections.get(group);
        return result != null ? result.literals.get(literal) : null;
    }

    public Collection<TextLiteral> getLiterals() {
        return literals.values();
    }

    public TextLiteral getLiteral(String literal) {
        return literals.get(literal);
    }

    public String getPrefix() {
        return name;
    }

    public static TextLiteralCollection getByPrefix(String prefix) {
        return textLiteralsCollections.get(prefix);
    }

    private static FilesWatcher watcher;

    public static void start() {
        if (watcher == null) {
            watcher = new FilesWatcher(getLiteralsLocation(), true) {
                @Override
                protected void updateFiles(Collection<File> files) {
                    Map<TextLiteralCollection,TreeSet<String>> found = new TreeMap<TextLiteralCollection,TreeSet<String>>();
                    for (File file : files) {
                        if (!file.getName().endsWith(".yaml"))
                            continue;
                        // The file name without .yaml names the group, and files for groups that
                        // are not registered are skipped.
                        String collection = file.getName().replace(".yaml", "");
                        TextLiteralCollection tlc = textLiteralsCollections.get(collection);
                        if (tlc != null) {
                            String language = file.getParentFile().getParentFile().getName();
                            // Only languages already read are reloaded; any other language still
                            // loads lazily on first use.
                            if (tlc.hasLanguage(language)) {
                                TreeSet<String> languages = found.get(tlc);
                                if (languages == null) {
                                    languages = new TreeSet<String>();
                                    found.put(tlc, languages);
                                }
                                // The TreeSet makes each group and language pair reload once per
                                // batch, because a single reload reads all five app files.
                                if (languages.add(language))
                                    tlc.loadLanguage(language, true);
                            }
                        }
                    }
                }
            };
            watcher.start();
        }
    }

    public static void stop() {
        if (watcher!=null) {
            watcher.stop();
            watcher=null;
        }
    }


}
