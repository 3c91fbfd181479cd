package t3.utils.rendering;

/**
 * What shows documents for a docs view: the application controller plays this role.
 */
public interface Renderer {
}
