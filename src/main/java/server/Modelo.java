package server;

/**
 * Field type in HomePrincipalTaxista; nothing calls it yet.
 */
public class Modelo {
}
