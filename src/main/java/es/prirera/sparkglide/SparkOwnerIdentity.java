/*
 * An entity component holding the owner's UUID, serialised by CODEC as a binary UUID under the key
 * OwnerUUID. The component type is held in a static field, and getComponentType returns null until
 * setComponentType has stored it.
 */
package es.prirera.sparkglide;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;

public final class SparkOwnerIdentity implements Component<EntityStore> {
  public static final BuilderCodec<SparkOwnerIdentity> CODEC = BuilderCodec.builder(SparkOwnerIdentity.class,SparkOwnerIdentity::new)
      .append(new KeyedCodec<>("OwnerUUID",Codec.UUID_BINARY),(s,v)->s.ownerUuid=v,s->s.ownerUuid).add().build();
  private UUID ownerUuid;
  private static ComponentType<EntityStore,SparkOwnerIdentity> type;
  /**
   * Used by the codec factory; the UUID is then filled in through the setter lambda.
   */
  private SparkOwnerIdentity(){}
  public SparkOwnerIdentity(UUID ownerUuid){this.ownerUuid=ownerUuid;}
  public UUID getOwnerUuid(){return ownerUuid;}
  static void setComponentType(ComponentType<EntityStore,SparkOwnerIdentity> value){type=value;}
  public static ComponentType<EntityStore,SparkOwnerIdentity> getComponentType(){return type;}
  /**
   * The copy shares the same UUID object, which is immutable.
   */
  @Nonnull @Override public Component<EntityStore> clone(){return new SparkOwnerIdentity(ownerUuid);}
}
