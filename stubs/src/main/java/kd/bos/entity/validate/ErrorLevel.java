// Stand-in for the host platform: how grave a validation finding is.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error, FatalError
}
