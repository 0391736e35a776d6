/*
 * Bundles the single register accessor and single operand object that a Cpu's instruction handlers
 * share. reg and regOperand alias registers, and rm and rmOperand alias operand.
 */
package emu.cpu;

public final class OperandContext {
  // Host
  final Cpu cpu;
  public final RegisterAccessor registers;
  public final SegmentOperand operand;
  public final RegisterAccessor reg, regOperand;
  public final SegmentOperand rm, rmOperand;
  public OperandContext(Cpu cpu) {
    this.cpu = cpu;
    this.registers = new RegisterAccessor(this);
    this.operand = new SegmentOperand(this);
    this.reg = this.regOperand = this.registers;
    this.rm = this.rmOperand = this.operand;
  }
}
