package t3.utils.security.principal;

/**
 * Whether a role is built into the server or defined by a user.
 */
public enum PrincipalType {
	BUILTIN,
	USER
}
