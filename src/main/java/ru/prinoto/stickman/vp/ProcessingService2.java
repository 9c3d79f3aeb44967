package ru.prinoto.stickman.vp;

/**
 * Third processing service class, declared in its own process. Only its name differs from
 * ProcessingService: serviceNum() reads the trailing "2".
 */
public class ProcessingService2 extends ProcessingService {
}
