/*
 * Holds the raw bytes of one downloaded template zip; TaskDownManager fills content and
 * TaskTemplateManager saves it.
 */
package app.task;

/**
 * The downloaded bytes of one page template zip.
 */
public class TemplateData {
    public byte[] content;
}
