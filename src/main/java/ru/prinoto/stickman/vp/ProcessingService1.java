package ru.prinoto.stickman.vp;

/**
 * Second processing service class, declared in its own process. Only its name differs from
 * ProcessingService: serviceNum() reads the trailing "1".
 */
public class ProcessingService1 extends ProcessingService {
}
