package MITI.util.text;

import MITI.util.log.LogEvent;
import MITI.util.log.MIRLogger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A message with an id, localized text and a level, whose text can hold {n} placeholders filled
 * from call arguments.
 */
public class MessageLiteral {

    /**
     * UNKNOWN LEVEL.
     */
    public static final int       NONE           = 0;
    /**
     * FATAL LEVEL.
     */
    public static final int       FATAL          = 1;
    /**
     * ERROR LEVEL.
     */
    public static final int       ERROR          = 2;
    /**
     * WARNING LEVEL.
     */
    public static final int       WARNING        = 3;
    /**
     * STATUS LEVEL.
     */
    public static final int       STATUS         = 4;
    /**
     * INFO LEVEL.
     */
    public static final int       INFO           = 5;
    /**
     * DEBUG LEVEL.
     */
    public static final int       DEBUG          = 6;

    /**
     * Each id equals the constant's ordinal, and getById depends on this, so the declaration order
     * must stay 0..6.
     */
    public enum MessageLevel {
        NONE(0,"NONE"), FATAL(1,"FATAL"), ERROR(2,"ERROR"), WARNING(3,"WARNING"), STATUS(4,"STATUS"), INFO(5,"INFO"), DEBUG(6,"DEBUG");
        private int id;
        private String text;
        MessageLevel(int i,String str) {id=i;text=str;}
        public static MessageLevel getById(int id) {
            // An out-of-range id yields null here, while getText and getId fall back to NONE.
            return (id < 0 || id >= values().length) ? null : values()[id];
        }
        public static String getText(int id) {
            for (MessageLevel l : values())
                if (l.id==id)
                    return l.text;
            return NONE.text;
        }
        public static int getId(String text) {
            for (MessageLevel l : values())
                if (l.text.equals(text))
                    return l.id;
            // Unknown or null text maps to 0, which is NONE.
            return NONE.id;
        }
    }

    private String id;

    private TextLiteralCollection.TextLiteral text;

    private MessageLevel level;

    /**
     * Constructor
     *
     * @param id
     * @param text
     * @param level
     */
    public MessageLiteral(String id, TextLiteralCollection.TextLiteral text, MessageLevel level) {
        this.id = id;
        this.text = text;
        this.level = level;
    }

    /**
     * Returns the id of the message
     *
     * @return
     */
    public String getId() {
        return id;
    }

    /**
     * Returns the text for the message
     *
     * @return
     */
    public String getText() {
        return text.getText();
    }

    /**
     * Matches {n} or {n:anything}. Anything after the colon is dropped from the output.
     */
    private static final Pattern PARAMETER = Pattern.compile("\\{([0-9]+)(?:\\:[^\\}]*)?\\}");

    /**
     * Return a text generated from replacing the parameters in the parameterized message text
     *
     * @param parameters
     * @return
     */
    protected String createParameterizedText(
            Object... parameters) {
        StringBuffer result = new StringBuffer();
        Matcher parameterMatcher = PARAMETER.matcher(getText());
        // With no parameters, appendTail copies the text unchanged, so placeholders stay visible.
        if (parameters != null && parameters.length > 0) {
            while (parameterMatcher.find()) {
                int parameterNumber = -1;
                try {
                    // Digits too long for an int throw here. The index stays -1 and the
                    // placeholder is removed.
                    parameterNumber = Integer.parseInt(parameterMatcher.group(1));
                } catch (NumberFormatException e) {
                    //This is an error but for the sake of brevity doesn't return a localized
                    //message.
                }
                // The replacement is empty and the value is appended directly, so '$' and '\' in
                // parameter values are copied literally.
                parameterMatcher.appendReplacement(result, "");
                // An out-of-range index or a null argument leaves nothing in place of the
                // placeholder. "Hi {0}, {1}" with ("Bob") gives "Hi Bob, ".
                if (parameterNumber >= 0 && parameterNumber < parameters.length && parameters[parameterNumber] != null) {
                    result.append(parameters[parameterNumber].toString());
                }
            }
        }
        parameterMatcher.appendTail(result);
        return result.toString();
    }

    /**
     * Converts a level name to an id
     * @param name
     * @return
     */
    public static int parseLevel(String name) {
        return MessageLevel.getId(name);
    }

    /**
     * Converts a level id to a name
     * @param id
     * @return
     */
    public static String convertLevelToText(int id) {
        return MessageLevel.getText(id);
    }

    /**
     * Return a text for the level id
     *
     * @return
     */
    public String getType() {
        // level must be non-null, otherwise this and getLevel throw NullPointerException.
        return level.text;
    }

    /**
     * Return the id of the message level
     *
     * @return
     */
    public int getLevel() {
        return level.id;
    }

    /**
     *
     * @param parameterList
     * @return
     */
    public final String getMessage(Object... parameterList) {
        return createParameterizedText(parameterList);
    }

    /**
     * Generates a MIRLog message using this resource bundle
     * @param exception
     * @param parameterList
     * @return
     */
    public final LogEvent generateLogEvent(Throwable exception, Object... parameterList) {
        String text = createParameterizedText(parameterList);
        LogEvent result = new LogEvent(text, getLevel(), id);
        if (exception != null) {
            result.setStackTrace(exception);
        }
        return result;
    }

    /**
     * Generates a MIRLog message using this resource bundle and sends it into the given MIRLogger
     * @param log
     * @param exception
     * @param parameterList Text Parameter
     */
    public final void log(MIRLogger log, Throwable exception, Object... parameterList) {
        log.log(generateLogEvent(exception, parameterList));
    }

    public final void log(Object... parameterList) {
        log(MIRLogger.getLogger(), null, parameterList);
    }

    public final void log(MIRLogger log, Object... parameterList) {
        log(log, null, parameterList);
    }

    public final void log(Throwable exception, Object... parameterList) {
        log(MIRLogger.getLogger(), exception, parameterList);
    }
}
