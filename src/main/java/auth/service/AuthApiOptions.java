/*
 * Declares a final options type with no fields, so it carries no settings.
 */
package auth.service;

import com.google.android.gms.common.api.Api.ApiOptions;

public final class AuthApiOptions implements ApiOptions {
}
