package auth.service;

import options.ApiOptions;

/**
 * Has no fields; it only serves as an ApiOptions value.
 */
public final class AuthCallback implements ApiOptions {
}
