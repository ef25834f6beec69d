/*
 * Prepares data for a PDF signature by looking up the certificate with the given key id in the
 * user's certificate container. It returns that certificate's first signature profile and its
 * certificate in a PdfPresignResult, delivered through ApiTask.
 */
package app.miteno.task;

import android.content.Context;

import miteno.message.CertificateContainer;
import fi.cyravan.alaudacore.api.MitenoCallback;
import fi.cyravan.alaudacore.api.MitenoException;
import fi.cyravan.alaudacore.api.MitenoSign;
import fi.cyravan.alaudacore.api.Certificate;
import fi.cyravan.alaudacore.api.ErrorCode;
import fi.cyravan.alaudacore.api.NetworkException;
import fi.cyravan.alaudacore.api.PdfPresignResult;

public class PdfPresignTask extends ApiTask<PdfPresignResult> {

  private final String certificateAlias;

  public PdfPresignTask(String certificateAlias, MitenoCallback<PdfPresignResult> callback, Context context) {
    super(callback, context);
    this.certificateAlias = certificateAlias;
  }

  @Override
  protected TaskResult<PdfPresignResult> performRequest() throws MitenoException, NetworkException {
    // The container is not checked for null here. If it is null, the next call throws
    // NullPointerException, which ApiTask reports as a MitenoException.
    CertificateContainer userDetails = new MitenoSign(contextRef.get()).getUserDetails();
    Certificate certificate = userDetails.findCertificateByKeyId(certificateAlias);
    // A missing alias becomes an INTERNAL_ERROR. An empty profile list would throw from get(0),
    // which ApiTask wraps as an MitenoException.
    if (certificate == null) throw new MitenoException(ErrorCode.INTERNAL_ERROR);
    // Only the first signature profile is used, even if the certificate has more than one.
    PdfPresignResult pdfPresignResult = new PdfPresignResult(certificate.getSignatureProfiles().get(0), certificate.getCertificate(), "success");
    return new TaskResult<>(pdfPresignResult);
  }
}
