package modelo;

/**
 * Field type in DataBase; nothing reads or writes it yet.
 */
public class Ubicacion {
}
