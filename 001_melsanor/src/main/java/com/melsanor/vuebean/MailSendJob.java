/*
 * Sends one mail as a job. When a non-blank template name is given, the file of that name is
 * downloaded through the controller's server control first, and its bytes replace the mail body.
 */
package com.melsanor.vuebean;

import com.melsanor.core.VueRemoteException;
import com.melsanor.job.Job;
import com.melsanor.util.Mail;
import com.melsanor.util.MailService;
import com.melsanor.util.Messages;

class MailSendJob extends Job
{
  private final String templateName;
  private final Mail mail;
  private final VueBeanController controller;

  MailSendJob( final VueBeanController controller
             , final String name
             , final String templateName
             , final Mail mail
             )
  {
    super(name);
    this.controller = controller;
    this.templateName = templateName;
    this.mail = mail;
  }

  public void doWork()
  {
    // A blank or whitespace-only name skips the download.
    if (!this.templateName.trim().equals(""))
    {
      try
      {
        final byte[] bodyBytes = this.controller.getServerControl()
                                                  .sessionDownloadServerFile(this.templateName
                                                                            , null
                                                                            );

        // A null download keeps the body the mail already had; the bytes are decoded with the
        // platform default charset.
        if (bodyBytes != null)
          this.mail.setBody(new String(bodyBytes));
      }
      catch (final VueRemoteException vre)
      {
        // A failed download is reported, but the mail is still sent below with its current body.
        Messages.error("Can not fetch mail template from server side: "
                      , vre
                      );
      }
    }

    MailService.send(this.mail);
  }
}
