/*
 * Background job that converts the owner's markup to a target format and writes the result to a
 * file. doWork fills MarkupConvertOptions, asks the owner's bean controller for the converted
 * stream, copies that stream to outputPath, shows an error dialog on an IOException and finally
 * dismisses the progress dialog unless the user canceled it.
 */
package com.melsanor.vueframe;

import com.melsanor.core.MarkupConvertOptions;
import com.melsanor.job.Job;
import com.melsanor.vueaction.dialogs.CancelDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JOptionPane;

class ConvertMarkupJob extends Job {
    /**
     * Format code passed unchanged to MarkupConvertOptions.setTargetFormat.
     */
    private final int targetFormat;

    private final String outputPath;

    private final CancelDialog dialog;

    private final DocumentManager owner;

    ConvertMarkupJob(DocumentManager owner, String name, int targetFormat,
            String outputPath, CancelDialog dialog) {
        super(name);
        this.owner = owner;
        this.targetFormat = targetFormat;
        this.outputPath = outputPath;
        this.dialog = dialog;
    }

    /**
     * {@inheritDoc}
     */
    public void doWork() {
        MarkupConvertOptions markupOptions = new MarkupConvertOptions();

        markupOptions.setTargetFormat(targetFormat);

        try {
            InputStream input = null;

            // outputPath goes both to convertMarkup and to the file written below; a null stream
            // means no file is written and the job ends without a message.
            input = DocumentManager.getVueBean(owner)
                    .getController()
                    .convertMarkup(outputPath, null, markupOptions);

            if (input != null) {
                File outputFile = new File(outputPath);
                FileOutputStream output = new FileOutputStream(outputFile);
                // Copies in 1024-byte chunks until read returns -1 at end of stream; 2500 bytes
                // are read as 1024, 1024 and 452, then -1 stops the loop.
                byte[] buf = new byte[1024];
                int bytesread = input.read(buf);

                while (bytesread > 0) {
                    output.write(buf, 0, bytesread);
                    bytesread = input.read(buf);
                }

                output.close();
            }

            if (input != null) {
                input.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The dialog below closes as on success, so the failure is shown to the user.
            MarkupUtils.showMessage(DocumentManager.getFrame(owner),
                    MarkupUtils.getDialogString("CONVERT_FAILED"),
                    MarkupUtils.getDialogString("ERROR"), JOptionPane.ERROR_MESSAGE);
        } finally {
            // Runs on success and on failure, but close is skipped once the dialog reports it was
            // canceled.
            if (!dialog.isCanceled()) {
                dialog.close();
            }

        }
    }

}
