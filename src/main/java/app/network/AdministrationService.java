/*
 * Points OData requests for one entity type at the administration service; the URL comes from a
 * string resource and ignores the requested version, so V3 and V4 calls share it.
 */
package app.network;

import de.dorsatro.campusnet.CampusNetApplication;
import de.dorsatro.campusnet.tuda.R;

public class AdministrationService<T> extends ODataRequestBase<T> {
  public AdministrationService(Class<T> entityType) {
    super(entityType);
  }

  @Override
  protected String baseUrl(final ODataVersion version) {
    return CampusNetApplication.getAppContext().getString(R.string.administrationServiceODataV4Url);
  }
}
