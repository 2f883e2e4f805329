/*
 * OData request for the document service that picks its base URL from string resources by OData
 * version. V3 gets the V3 URL, while V4 and any other version fall through to the V4 URL.
 */
package app.network;

import de.dorsatro.campusnet.CampusNetApplication;
import de.dorsatro.campusnet.tuda.R;

public class DocumentServiceRequest<T> extends ODataRequestBase<T> {

  public DocumentServiceRequest(Class entityClass) {
    super(entityClass);
  }

  @Override
  protected String baseUrl(ODataVersion requestedVersion) {
    switch (requestedVersion) {
      default:
      case V4:
        return CampusNetApplication.getAppContext().getString(R.string.documentServiceODataV4Url);
      case V3:
        return CampusNetApplication.getAppContext().getString(R.string.documentServiceODataV3Url);
    }
  }
}
