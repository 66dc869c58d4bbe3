package com.obmevan.host_example;

import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.ElementMap;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.elements.MediaAsset;
import com.obmevan.share.processor.data_provider.media_package.MediaPackage;
import com.obmevan.share.utils.json.parsing.StringMimeType;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Plays the plug-in host's part: loads the plug-in by class name, shows its settings form, makes
 * a processor from stored settings and runs it on a media package of video files.
 * <p>
 * Arguments: the settings file (the filled form, as JSON), the package title, its tags separated
 * by commas, then the video files: the first is the primary video, the others source videos.
 */
public class HostExample {

	public static void main(String[] args) throws Exception {
		Processor.Factory plugin = (Processor.Factory) Class.forName("com.obmevan.vimeo_plugin.VimeoPlugin")
			.getDeclaredConstructor()
			.newInstance();
		plugin.onLoad(new File("."));
		System.out.println(plugin.getClass().getAnnotation(Processor.Factory.Info.class).title() + " plug-in " + plugin.getID()
			+ ": " + plugin.getType() + ", input " + plugin.getInputInterests() + ", output " + plugin.getOutputInterests());
		System.out.println("Settings form: " + plugin.getOptions().get());

		StringMimeType settings = new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, new String(Files.readAllBytes(Paths.get(args[0]))));
		System.out.println("Settings verified: " + plugin.verify(settings));
		Processor processor = plugin.make(settings);

		List<Asset> videos = Arrays.stream(args, 3, args.length)
			.map(File::new)
			.map(file -> new MediaAsset(file, file.getName()))
			.collect(Collectors.toList());
		ElementMap outputs = new ElementMap();
		try {
			processor.process(new MediaPackage(args[1], Arrays.asList(args[2].split(",")), videos), outputs);
		} catch (RuntimeException exception) {
			System.out.println("Processing failed: " + exception.getMessage());
		}
		System.out.println("Registered outputs: " + new Element.Serializer.Default().mapToString(outputs).get());
	}
}
