/*
 * Builds an Android mail Intent from a recipient, subject, body and files, then launches it with
 * fallbacks. MailSenderBuilder groups files by FileProvider authority. In build it turns each
 * existing regular file into a content URI and hands the base intent, recipient, chooser title and
 * URI list to a new MailSender through its chained setters. send copies the base intent for each
 * attempt: first ACTION_SEND_MULTIPLE when there are two or more URIs and some activity resolves
 * it, then ACTION_SEND with at most one stream, then ACTION_SENDTO with a mailto URI. send needs a
 * non-null intent set beforehand.
 */
package com.galsario.utils.mail;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility API to send mail with attachment(s)
 */
public class MailSender {
    /**
     * Shared with the builder, which uses it to warn about missing attachments.
     */
    private static final Logger LOG = LoggerFactory.getLogger("ST-Utils");

    /**
     * Template holding the extras and flags; send copies it before setting action, type or data,
     * so one attempt's changes never leak into the next attempt or into a later send.
     */
    private Intent intent;
    /**
     * Used only by the ACTION_SENDTO fallback, appended to mailto: as is.
     */
    private String recipient;
    /**
     * Null or empty disables the chooser in both the multi-attachment and single-attachment paths.
     */
    private String chooserTitle;
    private final Context context;

    /**
     * Content URIs, stored as the very list passed to setAttachments; null and empty both mean no
     * stream extra is added.
     */
    private ArrayList<Uri> attachments;

    /**
     * Constructor
     *
     * @param context the context to query and start the mail activity
     */
    private MailSender(Context context) {
        // Private, so outside this file instances come only from MailSenderBuilder.build.
        this.context = context;
    }

    /**
     * Send out the email with the attachments
     * Several attachments are sent by ACTION_SEND_MULTIPLE when an application handles it,
     * otherwise ACTION_SEND with the last attachment is tried, then ACTION_SENDTO without attachments
     *
     * @throws RuntimeException exception if failed to send mail
     */
    @SuppressWarnings("WeakerAccess")
    public void send() throws RuntimeException {
        // Checked first, so nothing is launched without the template.
        if (intent == null) {
            throw new RuntimeException("No intent");
        } else if (attachments != null && attachments.size() > 1) {
            // Reached only with two or more URIs; a single URI goes straight to the ACTION_SEND
            // attempt.
            Intent in = new Intent(intent);
            in.setAction(Intent.ACTION_SEND_MULTIPLE);
            // A generic binary type lets any activity that accepts arbitrary streams match.
            in.setType("application/octet-stream");
            in.putParcelableArrayListExtra(Intent.EXTRA_STREAM, this.attachments);

            // If nothing resolves, the code drops to ACTION_SEND, which carries only the last URI,
            // so attachments [a, b, c] arrive as c alone.
            boolean mailAppExisted = context.getPackageManager().queryIntentActivities(in, 0).size() > 0;
            if (mailAppExisted) {
                try {
                    if (!TextUtils.isEmpty(chooserTitle)) {
                        in = Intent.createChooser(in, chooserTitle);
                    }
                    context.startActivity(in);
                    // Returning here keeps the fallbacks from launching a second activity.
                    return;
                } catch (Exception e) {
                    // Any launch failure falls through to the ACTION_SEND attempt.
                    LOG.warn("Failed to send email by ACTION_SEND_MULTIPLE <{}>", e.toString());
                }
            }
        }
        try {
            Intent temp = new Intent(intent);
            temp.setAction(Intent.ACTION_SEND);
            temp.setType("application/octet-stream");
            if (attachments != null && attachments.size() > 0) {
                // Only the last URI is attached: with three URIs, the one at index 2.
                temp.putExtra(Intent.EXTRA_STREAM, attachments.get(attachments.size() - 1));
            }

            Intent in = temp;
            // The chooser is used only when more than one activity matches and a title is set.
            // With exactly one match that app opens directly, and with none startActivity throws
            // ActivityNotFoundException into the fallback below.
            if (context.getPackageManager().queryIntentActivities(temp, 0).size() > 1
                    && !TextUtils.isEmpty(chooserTitle)) {
                in = Intent.createChooser(temp, chooserTitle);
            }
            context.startActivity(in);
        } catch (Exception e) {
            LOG.warn("Failed to send email by ACTION_SEND <{}>", e.toString());
            try {
                // The copy keeps the subject, body and recipient extras but has no stream, so this
                // last attempt sends no attachments.
                Intent temp = new Intent(intent);
                temp.setAction(Intent.ACTION_SENDTO);
                temp.setData(Uri.parse("mailto:" + recipient));
                context.startActivity(temp);
            } catch (Exception e2) {
                LOG.warn("Failed to send email by ACTION_SENDTO <{}>", e2.toString());
                // Only the ACTION_SENDTO error becomes the cause; the ACTION_SEND error was just
                // logged.
                throw new RuntimeException("Failed to send email", e2);
            }
        }
    }

    /**
     * Setters return this so build can chain them; the values are read only when send runs, so the
     * last value set before send wins.
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public MailSender setRecipient(String recipient) {
        this.recipient = recipient;
        return this;
    }

    @SuppressWarnings("WeakerAccess")
    public MailSender setChooserTitle(String chooserTitle) {
        this.chooserTitle = chooserTitle;
        return this;
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    public MailSender setIntent(Intent intent) {
        this.intent = intent;
        return this;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show up in send.
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public MailSender setAttachments(ArrayList<Uri> attachments) {
        this.attachments = attachments;
        return this;
    }

    /**
     * Builder of send mail
     */
    public static class MailSenderBuilder {
        /**
         * Collects the mail fields and files; nothing is checked until build, which also uses this
         * context for FileProvider.
         */
        private final Context context;
        private String to;
        private String subject;
        private String body;
        /**
         * Keyed by FileProvider authority. HashMap iteration order across authorities is
         * unspecified, so with several authorities the URI order, and thus which URI the
         * ACTION_SEND fallback takes as last, does not follow insertion order.
         */
        private final HashMap<String, List<File>> attachments = new HashMap<>();
        private String chooserTitle;

        public MailSenderBuilder(Context context) {
            this.context = context;
        }

        @SuppressWarnings("WeakerAccess")
        public MailSenderBuilder setTo(String to) {
            this.to = to;
            return this;
        }

        @SuppressWarnings("WeakerAccess")
        public MailSenderBuilder setSubject(String subject) {
            this.subject = subject;
            return this;
        }

        @SuppressWarnings("WeakerAccess")
        public MailSenderBuilder setChooserTitle(String chooserTitle) {
            this.chooserTitle = chooserTitle;
            return this;
        }

        public MailSenderBuilder setBody(String body) {
            this.body = body;
            return this;
        }

        @SuppressWarnings("WeakerAccess")
        public MailSenderBuilder addAttachment(File file, String authority) {
            // Creates the per-authority list on first use.
            List<File> attachmentsList = attachments.get(authority);
            if (attachmentsList == null) {
                attachmentsList = new ArrayList<>();
                attachments.put(authority, attachmentsList);
            }
            // Duplicates are detected with File.equals within one authority only; the same file
            // added under two authorities yields two URIs.
            if (!attachmentsList.contains(file)) {
                attachmentsList.add(file);
            }
            return this;
        }

        @SuppressWarnings("WeakerAccess")
        public MailSenderBuilder setAttachment(File file, String authority) {
            // Discards every earlier attachment under all authorities, leaving exactly this one.
            attachments.clear();

            List<File> list = new ArrayList<>();
            list.add(file);

            attachments.put(authority, list);
            return this;
        }

        @SuppressWarnings("WeakerAccess")
        public MailSender build() {

            // No action is set here; send chooses one per attempt.
            Intent intent = new Intent();
            // A one-element recipient array; a null recipient still produces an array holding
            // null.
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, body);
            // FLAG_ACTIVITY_NO_HISTORY keeps the launched activity off the history stack once the
            // user leaves it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

            // Stays null when no attachment was ever added.
            ArrayList<Uri> files = null;
            if (attachments.size() > 0) {
                files = new ArrayList<>();
                for (Map.Entry<String, List<File>> entry : attachments.entrySet()) {
                    for (File file : entry.getValue()) {
                        // Nulls, missing files and directories are skipped without any message.
                        if (file != null && file.exists() && file.isFile()) {
                            // FileProvider.getUriForFile throws IllegalArgumentException when the
                            // file lies outside the paths configured for that authority, and that
                            // exception propagates out of build.
                            files.add(FileProvider.getUriForFile(context, entry.getKey(), file));
                        }
                    }
                }
            }
            // Missing attachments only log a warning; the sender is still built and can mail
            // without them.
            if (files == null || files.size() == 0) {
                LOG.warn("attachment not existed");
            }
            return new MailSender(context).setIntent(intent).setChooserTitle(chooserTitle).setRecipient(to).setAttachments(files);
        }

    }
}
