package prireto.samsung.galaxy.note101;

/**
 * The type of Home's login button field; nothing creates one.
 */
public class LoginButton {
}
