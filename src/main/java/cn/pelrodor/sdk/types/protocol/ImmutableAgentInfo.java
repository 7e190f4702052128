package cn.pelrodor.sdk.types.protocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

import org.immutables.value.Generated;

/**
 * Immutable implementation of {@link AgentInfo}.
 * <p>
 * Use the builder to create immutable instances:
 * {@code ImmutableAgentInfo.builder()}.
 * Use the static factory method to create immutable instances:
 * {@code ImmutableAgentInfo.copyOf(instance)}.
 */
@Generated(from = "AgentInfo", generator = "Immutables")
@ParametersAreNonnullByDefault
@Immutable
public final class ImmutableAgentInfo implements AgentInfo {
  private final String taskId;
  private final String instanceId;
  private final int index;
  private final long timestamp;

  private ImmutableAgentInfo(String taskId, String instanceId, int index, long timestamp) {
    this.taskId = taskId;
    this.instanceId = instanceId;
    this.index = index;
    this.timestamp = timestamp;
  }

  /**
   * 获取任务ID
   * @return The value of the {@code taskId} attribute
   */
  @Override
  public String taskId() {
    return taskId;
  }

  /**
   * 获取实例ID
   * @return The value of the {@code instanceId} attribute
   */
  @Override
  public String instanceId() {
    return instanceId;
  }

  /**
   * 获取索引
   * @return The value of the {@code index} attribute
   */
  @Override
  public int index() {
    return index;
  }

  /**
   * 获取时间戳
   * @return The value of the {@code timestamp} attribute
   */
  @Override
  public long timestamp() {
    return timestamp;
  }

  /**
   * Copy the current immutable object by setting a value for the {@link AgentInfo#taskId() taskId} attribute.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for taskId
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableAgentInfo withTaskId(String value) {
    String newValue = Objects.requireNonNull(value, "taskId");
    if (this.taskId.equals(newValue)) return this;
    return new ImmutableAgentInfo(newValue, this.instanceId, this.index, this.timestamp);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link AgentInfo#instanceId() instanceId} attribute.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for instanceId
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableAgentInfo withInstanceId(String value) {
    String newValue = Objects.requireNonNull(value, "instanceId");
    if (this.instanceId.equals(newValue)) return this;
    return new ImmutableAgentInfo(this.taskId, newValue, this.index, this.timestamp);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link AgentInfo#index() index} attribute.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for index
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableAgentInfo withIndex(int value) {
    if (this.index == value) return this;
    return new ImmutableAgentInfo(this.taskId, this.instanceId, value, this.timestamp);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link AgentInfo#timestamp() timestamp} attribute.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for timestamp
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableAgentInfo withTimestamp(long value) {
    if (this.timestamp == value) return this;
    return new ImmutableAgentInfo(this.taskId, this.instanceId, this.index, value);
  }

  /**
   * This instance is equal to all instances of {@code ImmutableAgentInfo} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof ImmutableAgentInfo
        && equalTo(0, (ImmutableAgentInfo) another);
  }

  private boolean equalTo(int synthetic, ImmutableAgentInfo another) {
    return taskId.equals(another.taskId)
        && instanceId.equals(another.instanceId)
        && index == another.index
        && timestamp == another.timestamp;
  }

  /**
   * Computes a hash code from attributes: {@code taskId}, {@code instanceId}, {@code index}, {@code timestamp}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + taskId.hashCode();
    h += (h << 5) + instanceId.hashCode();
    h += (h << 5) + index;
    h += (h << 5) + Long.hashCode(timestamp);
    return h;
  }

  /**
   * Prints the immutable value {@code AgentInfo} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return "AgentInfo{"
        + "taskId=" + taskId
        + ", instanceId=" + instanceId
        + ", index=" + index
        + ", timestamp=" + timestamp
        + "}";
  }

  /**
   * Creates an immutable copy of a {@link AgentInfo} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable AgentInfo instance
   */
  public static ImmutableAgentInfo copyOf(AgentInfo instance) {
    if (instance instanceof ImmutableAgentInfo) {
      return (ImmutableAgentInfo) instance;
    }
    return ImmutableAgentInfo.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link ImmutableAgentInfo ImmutableAgentInfo}.
   * <pre>
   * ImmutableAgentInfo.builder()
   *    .taskId(String) // required {@link AgentInfo#taskId() taskId}
   *    .instanceId(String) // required {@link AgentInfo#instanceId() instanceId}
   *    .index(int) // required {@link AgentInfo#index() index}
   *    .timestamp(long) // required {@link AgentInfo#timestamp() timestamp}
   *    .build();
   * </pre>
   * @return A new ImmutableAgentInfo builder
   */
  public static ImmutableAgentInfo.Builder builder() {
    return new ImmutableAgentInfo.Builder();
  }

  /**
   * Builds instances of type {@link ImmutableAgentInfo ImmutableAgentInfo}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  @Generated(from = "AgentInfo", generator = "Immutables")
  @NotThreadSafe
  public static final class Builder {
    private static final long INIT_BIT_TASK_ID = 0x1L;
    private static final long INIT_BIT_INSTANCE_ID = 0x2L;
    private static final long INIT_BIT_INDEX = 0x4L;
    private static final long INIT_BIT_TIMESTAMP = 0x8L;
    private long initBits = 0xfL;

    private @Nullable String taskId;
    private @Nullable String instanceId;
    private int index;
    private long timestamp;

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code AgentInfo} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder from(AgentInfo instance) {
      Objects.requireNonNull(instance, "instance");
      taskId(instance.taskId());
      instanceId(instance.instanceId());
      index(instance.index());
      timestamp(instance.timestamp());
      return this;
    }

    /**
     * Initializes the value for the {@link AgentInfo#taskId() taskId} attribute.
     * @param taskId The value for taskId 
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder taskId(String taskId) {
      this.taskId = Objects.requireNonNull(taskId, "taskId");
      initBits &= ~INIT_BIT_TASK_ID;
      return this;
    }

    /**
     * Initializes the value for the {@link AgentInfo#instanceId() instanceId} attribute.
     * @param instanceId The value for instanceId 
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder instanceId(String instanceId) {
      this.instanceId = Objects.requireNonNull(instanceId, "instanceId");
      initBits &= ~INIT_BIT_INSTANCE_ID;
      return this;
    }

    /**
     * Initializes the value for the {@link AgentInfo#index() index} attribute.
     * @param index The value for index 
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder index(int index) {
      this.index = index;
      initBits &= ~INIT_BIT_INDEX;
      return this;
    }

    /**
     * Initializes the value for the {@link AgentInfo#timestamp() timestamp} attribute.
     * @param timestamp The value for timestamp 
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder timestamp(long timestamp) {
      this.timestamp = timestamp;
      initBits &= ~INIT_BIT_TIMESTAMP;
      return this;
    }

    /**
     * Builds a new {@link ImmutableAgentInfo ImmutableAgentInfo}.
     * @return An immutable instance of AgentInfo
     * @throws java.lang.IllegalStateException if any required attributes are missing
     */
    public ImmutableAgentInfo build() {
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutableAgentInfo(taskId, instanceId, index, timestamp);
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<>();
      if ((initBits & INIT_BIT_TASK_ID) != 0) attributes.add("taskId");
      if ((initBits & INIT_BIT_INSTANCE_ID) != 0) attributes.add("instanceId");
      if ((initBits & INIT_BIT_INDEX) != 0) attributes.add("index");
      if ((initBits & INIT_BIT_TIMESTAMP) != 0) attributes.add("timestamp");
      return "Cannot build AgentInfo, some of required attributes are not set " 
          + attributes;
    }
  }
}
